/*
 * Reads length-framed packets from a plain socket on its own thread and passes them to
 * provider.onDataReceived, after the provider strips any header. The thread parks on its own
 * monitor while waiting is set or no open socket is present. changeSocket installs a socket and
 * notifies the thread; disconnect and shutdown close the socket, and shutdown also ends the loop.
 * socketOk and waiting together decide, in the finally block, whether a failed socket is closed
 * and reported to the SocketListener through onSocketLost. A close made by changeSocket,
 * disconnect or shutdown clears socketOk first, so the read that fails because of that close is
 * not reported as a lost socket.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import app.net.tls.NetUtils;

import java.net.Socket;
import java.net.SocketTimeoutException;

public class MqttRecvThread extends Thread {
    public Socket socket = null;
    public int connectionId = -1;
    public volatile boolean waiting;
    volatile boolean running;
    boolean socketOk = true;
    SocketListener handler;
    private SIPProvider provider;

    public MqttRecvThread(SIPProvider sipProvider, String label, Socket socket, SocketListener handler, boolean wake) {
        super(label);
        this.provider = sipProvider;
        this.handler = handler;
        if (socket != null) {
            this.socket = socket;
            try {
                this.socket.setSoTimeout(30000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            waiting = false;
        } else {
            waiting = true;
        }
        running = true;
    }

    /**
     * The whole swap holds the monitor, so the run loop cannot make its wait test between the
     * close of the old socket and the assignment of the new one.
     */
    public void changeSocket(Socket socket, int connId) {
        synchronized (this) {
            if (this.socket != null && !this.socket.isClosed()) {
                socketOk = false;
                try {
                    this.socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.socket = null;
            }
            try {
                Thread.sleep(5);
            } catch (Exception e) {
            }
            this.socket = socket;
            connectionId = connId;
            waiting = false;
            synchronized (this) {
                notify();
            }
            socketOk = true;
        }
    }

    public void disconnect() {
        // Parks the thread on its next pass, and it stays parked until changeSocket clears
        // waiting.
        waiting = true;
        if (this.socket != null && !this.socket.isClosed()) {
            socketOk = false;
            try {
                this.socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.socket = null;
        }
    }

    @Override
    public void run() {
        final ByteArray data = new ByteArray(2000);
        while (SIPProvider.running && running) {
            data.reset();
            // the socket this pass reads; a failure is handled only while it is still the socket
            Socket reading = null;
            try {
                // The test is made under the monitor, so a changeSocket just before is not missed.
                synchronized (this) {
                    if (waiting || socket == null || socket.isClosed()) {
                        wait();
                    }
                }
                reading = socket;
                // readPacket fills data.arr from data.offset and returns the length. A timeout
                // after the 30000 ms set in the constructor only sets socketOk, and the loop reads
                // again.
                data.length = NetUtils.readPacket(socket.getInputStream(), data.arr, data.offset);
                socketOk = true;
                if (SIPProvider.getInstance().getHeaderLength() > 0) {
                    provider.stripHeader(data);
                }
                if (data.length > 0)
                    provider.onDataReceived(data);
            } catch (SocketTimeoutException e) {
                socketOk = true;
            } catch (ArrayIndexOutOfBoundsException stobe) {
                // An out-of-range index while reading parks the thread and leaves socketOk true,
                // so the finally block closes the socket and reports it lost.
                waiting = true;
                socketOk = true;
            } catch (Exception e) {
                e.printStackTrace();
                if (socket == reading)
                    waiting = true;
            } finally {
                // After a failure that parked the thread, with a handler set and socketOk true,
                // the socket is closed and reported through onSocketLost. A successful read or a
                // timeout keeps it open.
                if (handler != null && socketOk && waiting && socket == reading) {
                    try {
                        if (socket != null && !socket.isClosed()) {
                            socket.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handler.onSocketLost(socket, "finally");
                }
            }
        }
    }

    /**
     * Close the receiver thread and its socket
     */
    public void shutdown() {
        running = false;
        if (this.socket != null && !this.socket.isClosed()) {
            socketOk = false;
            try {
                this.socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.socket = null;
        }
        // The notify wakes a thread parked in wait. The interrupt also ends a wait that starts
        // later, and because socketOk is already false the finally block reports nothing before
        // the loop sees running cleared.
        synchronized (this) {
            notify();
        }
        interrupt();
    }

}
