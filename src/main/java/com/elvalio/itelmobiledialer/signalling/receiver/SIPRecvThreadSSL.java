/*
 * Reads records from a TlsRecordSocket, strips the header when getHeaderLength is positive and
 * hands each record to the provider, parking on this object's monitor while idle or without an
 * open socket. changeSocket closes the old socket, installs the new one with a 30 second timeout,
 * clears idle, then interrupts and notifies. Any failure other than a timeout or an interrupt on
 * the still-current socket sets idle and closes it.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import app.net.tls2.TlsRecordSocket;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.SocketTimeoutException;

public class SIPRecvThreadSSL extends Thread {
    public volatile TlsRecordSocket socket = null;
    public volatile boolean idle;
    boolean running;
    String label = "";
    public int changeSource = -1;
    private SIPProvider provider;

    public SIPRecvThreadSSL(SIPProvider provider, String name, TlsRecordSocket socket) {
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

    public void changeSocket(TlsRecordSocket socket, int source) {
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
        // Interrupting as well as notifying means a thread that reaches wait after the notify
        // still returns at once, through InterruptedException.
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
            TlsRecordSocket reading = socket;
            try {
                if (!idle && socket != null && !socket.isClosed()) {
                    recvData.length = socket.readData(recvData.arr);

                    if (SIPProvider.getInstance().getHeaderLength() > 0)
                        provider.stripHeader(recvData);

                    provider.onDataReceived(recvData);
                    // Skips the wait, so the next record is read at once.
                    continue;
                }
                synchronized (this) {
                    this.wait();
                }

            } catch (SocketTimeoutException e) {
            } catch (InterruptedException e) {
            } catch (Exception e) {
                // A failure on a socket already replaced by changeSocket is ignored, leaving the
                // new socket open and active.
                if (socket != reading)
                    continue;
                idle = true;
                try {
                    socket.close();
                } catch (Exception ex) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Closing the socket fails the blocked read, interrupt ends a wait, and the 100 ms sleep gives
     * the loop time to see running false and exit.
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
