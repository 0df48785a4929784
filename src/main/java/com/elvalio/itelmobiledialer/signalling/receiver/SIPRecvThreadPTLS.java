/*
 * Reads records from a TlsSocket and passes each one to the provider, parking on this object's
 * monitor while idle or without an open socket. changeSocket closes the old socket, installs the
 * new one with a 30 second timeout, clears idle, and both interrupts and notifies the thread. A
 * failed read on the current socket sets idle and closes it, so the thread parks until the next
 * changeSocket. Timeouts and interrupts only start a new pass.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import app.net.tls2.TlsSocket;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.SocketException;
import java.net.SocketTimeoutException;

public class SIPRecvThreadPTLS extends Thread {
    public volatile TlsSocket socket = null;
    public volatile boolean idle;
    boolean running;
    String label = "";
    public int changeSource = -1;
    private SIPProvider provider;

    public SIPRecvThreadPTLS(SIPProvider provider, String name, TlsSocket socket) {
        super(name);
        this.provider = provider;
        label = getName();
        if (socket != null) {
            this.socket = socket;
            try {
                this.socket.setTimeout(30000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            idle = false;
        } else
            idle = true;
        this.label = name;
        running = true;
    }

    public void changeSocket(TlsSocket socket, int source) {
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (Exception e) {
            }
        }

        try {
            Thread.sleep(5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.socket = socket;
        this.changeSource = source;
        try {
            this.socket.setTimeout(30000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        idle = false;
        // Interrupt sets the interrupt status, so a thread that reaches wait just after the notify
        // still returns at once through InterruptedException instead of missing the wakeup.
        interrupt();
        synchronized (this) {
            notify();
        }

    }

    @Override
    public void run() {
        ByteArray recvData = new ByteArray(2000);
        while (SIPProvider.threadsRunning && running) {
            recvData.reset();
            // the socket this pass reads; a failure is handled only while it is still the socket
            TlsSocket reading = socket;
            try {
                if (!idle && socket != null && !socket.isClosed()) {
                    // readData fills the buffer and returns the length. The result goes to the
                    // provider with no length check, and continue skips the wait so reading goes
                    // on at once.
                    recvData.length = socket.readData(recvData.arr);
                    if (SIPProvider.getInstance().getHeaderLength() > 0)
                        provider.stripHeader(recvData);
                    provider.onDataReceived(recvData);
                    continue;
                }
                synchronized (this) {
                    this.wait();
                }
            } catch (SocketTimeoutException e) {
            } catch (InterruptedException e) {
            } catch (SocketException e) {
                // A failure from a socket that changeSocket already replaced is ignored, so the
                // new socket is neither closed nor made idle.
                if (socket != reading)
                    continue;
                idle = true;
                try {
                    socket.close();
                } catch (Exception ex) {
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                if (socket != reading)
                    continue;
                idle = true;
                try {
                    socket.close();
                } catch (Exception ex) {
                }
            } catch (Exception e) {
                if (socket != reading)
                    continue;
                idle = true;
                try {
                    socket.close();
                } catch (Exception ex) {
                }

            }
        }
    }

    /**
     * Closing the socket fails the blocked read and the catch marks the thread idle; with running
     * false the loop then ends, interrupt ends a wait, and the 100 ms sleep lets the loop finish.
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
