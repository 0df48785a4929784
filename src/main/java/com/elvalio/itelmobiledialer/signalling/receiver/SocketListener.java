package com.elvalio.itelmobiledialer.signalling.receiver;

import java.net.Socket;

/**
 * Told about a receive thread's socket. The receive threads report a closed or lost socket under
 * those names; both come to onSocketReady, which the socket providers implement.
 */
public interface SocketListener {
    void onSocketReady(Socket socket, String alias);

    default void onSocketClosed(Socket socket, String alias) {
        onSocketReady(socket, alias);
    }

    default void onSocketLost(Socket socket, String alias) {
        onSocketReady(socket, alias);
    }
}
