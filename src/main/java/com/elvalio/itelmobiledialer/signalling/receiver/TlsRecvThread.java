/*
 * Reads records from a pseudo-TLS socket on its own thread, strips any provider header and passes
 * each one to provider.onDataReceived, until SIPProvider.running or its own running flag is
 * cleared. While waiting is set or no open socket is present, the thread waits on its own monitor.
 * changeSocket closes the old socket, installs the new one with a 30000 ms timeout, clears
 * waiting, and then both interrupts and notifies the thread. A read failure on the socket still in
 * place sets waiting and closes the socket, parking the thread until the next changeSocket.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import app.net.tls2.PseudoTlsSocket;

import java.net.SocketException;
import java.net.SocketTimeoutException;

public class TlsRecvThread extends Thread {
    public volatile PseudoTlsSocket socket = null;
    String label = "";
    public int connectionId = -1;
    public volatile boolean waiting;
    boolean running;
    private SIPProvider provider;

    public TlsRecvThread(SIPProvider sipProvider, String stLabel, PseudoTlsSocket socket) {
        super(stLabel);
        this.provider = sipProvider;
        if (socket != null) {
            this.socket = socket;
            try {
                this.socket.setTimeout(30000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            waiting = false;
        } else {
            waiting = true;
        }

        label = stLabel;
        running = true;
    }

    public void changeSocket(PseudoTlsSocket pseudoTlsSocket, int connId) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
        try {
            Thread.sleep(5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.socket = pseudoTlsSocket;
        connectionId = connId;
        try {
            socket.setTimeout(30000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        waiting = false;
        interrupt();
        synchronized (this) {
            notify();
        }
    }

    @Override
    public void run() {
        ByteArray data = new ByteArray(2000);
        while (SIPProvider.running && running) {
            data.reset();
            // the socket this pass reads; a failure is handled only while it is still the socket
            PseudoTlsSocket reading = socket;
            try {
                if (!waiting && socket != null && !socket.isClosed()) {
                    data.length = socket.readData(data.arr);
                    if (SIPProvider.getInstance().getHeaderLength() > 0) {
                        provider.stripHeader(data);
                    }
                    provider.onDataReceived(data);
                } else {
                    // The wait is not tested again under the monitor. A wait that begins after
                    // changeSocket's notify is still ended by its earlier interrupt, which lands
                    // in the InterruptedException catch.
                    synchronized (this) {
                        wait();
                    }
                }
            } catch (SocketTimeoutException e) {
            } catch (InterruptedException ei) {
            } catch (SocketException se) {
                // A socket exception from a socket that has already been replaced is dropped with
                // continue, so the new socket stays open and waiting stays clear.
                if (socket != reading)
                    continue;
                waiting = true;
                try {
                    socket.close();
                } catch (Exception e) {
                }
            } catch (ArrayIndexOutOfBoundsException stobe) {
                if (socket != reading)
                    continue;
                waiting = true;
                try {
                    socket.close();
                } catch (Exception e) {
                }
            } catch (Exception e) {
                if (socket != reading)
                    continue;
                waiting = true;
                try {
                    socket.close();
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * Close the receiver thread and its socket
     */
    public void shutdown() {
        // The close and the interrupt end a blocked read or a wait, so the loop reaches its test
        // of running.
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
