/*
 * Reads pseudo-TLS records on its own thread and passes each one to provider.receiveData, until
 * SIPProvider.running or its own running flag is cleared. The socket has a 3000 ms read timeout,
 * so a blocked read returns at least every three seconds and the loop can see a cleared flag.
 * changeSocket swaps in a new socket, closes the old one and interrupts the thread. The read loop
 * calls changeSocket itself after building a fresh connection, when an IOException leaves the
 * socket dead. shutdown clears the flag and closes the socket to end the loop.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import app.net.tls2.PseudoTlsSocket;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class AutoSignupTlsRecvThread extends Thread {
    volatile PseudoTlsSocket socket = null;
    String label = "";
    volatile boolean running;
    private SIPProvider provider;

    public AutoSignupTlsRecvThread(SIPProvider sipProvider, String label, PseudoTlsSocket socket) {
        this.provider = sipProvider;
        this.socket = socket;
        try {
            this.socket.setTimeout(3000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.label = label;
        running = true;
    }

    /**
     * The new socket is assigned before the old one is closed, so a read that fails on the closed
     * old socket finds the live socket in the field on the next pass.
     */
    public void changeSocket(PseudoTlsSocket socket, String label) {
        PseudoTlsSocket oldSocket = this.socket;
        this.socket = socket;
        try {
            socket.setTimeout(3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (oldSocket != null) {
            try {
                oldSocket.close();
            } catch (Exception e) {
            }
        }

        interrupt();
    }

    @Override
    public void run() {
        ByteArray data = new ByteArray(2000);
        while (SIPProvider.running && running) {
            data.reset();
            try {
                if (socket != null) {
                    data.length = socket.readData(data.arr);
                    provider.receiveData(data.arr, data.length);
                } else {
                    continue;
                }
            } catch (SocketTimeoutException e) {

            } catch (Exception e) {
                e.printStackTrace();
                // reconnect when the connection itself has died
                if ((e instanceof IOException) && socket.isSocketDead() && running) {
                    try {
                        // The fresh socket is stored in provider.tlsSocket as well as handed to
                        // changeSocket, so the provider and this thread share it.
                        provider.tlsSocket = new PseudoTlsSocket();
                        provider.tlsSocket.connectWithOption(SIPProvider.serverAddress, 10000, true);
                        changeSocket(provider.tlsSocket, "IOException");
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Close the receiver thread and its socket
     */
    public void shutdown() {
        running = false;
        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        interrupt();
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
