/*
 * Reads length-framed messages from a TLS client socket on its own thread and hands each one to
 * the SIPProvider. Each pass reads a header of getHeaderLength() bytes, then a two-byte big-endian
 * body length, then the body. It strips the header when one is configured and passes non-empty
 * bodies to onDataReceived. When there is no usable socket or needsReconnect is set, the thread
 * waits on its own monitor until changeSocket installs a new socket and wakes it. A failed read on
 * the current socket sets needsReconnect and closes it, so the cycle of changeSocket, read and
 * failure can repeat until stopThread ends it.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import app.net.tls2.SslClientSocket;

import java.net.SocketException;
import java.net.SocketTimeoutException;

public class PtlsRecvThread extends Thread {
    public volatile SslClientSocket socket = null;
    private SIPProvider provider;

    String threadName = "";
    public volatile boolean needsReconnect;
    boolean active;
    public boolean receiving;
    public int changeReason=-1;


    /**
     * A null socket sets needsReconnect, so run waits until changeSocket supplies one; a given
     * socket gets a 30-second read timeout here, while changeSocket uses 60 seconds.
     */
    public PtlsRecvThread(SIPProvider provider, String threadName, SslClientSocket _socket) {
        super(threadName);
        this.provider = provider;

        if (_socket != null) {
            socket = _socket;
            try {
                socket.setTimeout(30000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            needsReconnect = false;
        } else {
            needsReconnect = true;
        }

        this.threadName = threadName;
        this.active = true;
        this.receiving = false;
    }

    /**
     * Closing the old socket first makes any read blocked on it in run fail. Because socket
     * already points at the new one by the time run handles that failure, the failure is ignored.
     * interrupt plus notify then wake a pass that is sitting in wait().
     */
    public void changeSocket(SslClientSocket newSocket,int reason) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
        try {
            Thread.sleep(5);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        socket = newSocket;
        changeReason=reason;
        try {
            socket.setTimeout(60000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        needsReconnect = false;

        interrupt();
        synchronized (this) {
            this.notify();
        }
    }

    @Override
    public void run() {
        ByteArray tempBuffer = new ByteArray(2000);
        // The loop ends when either the provider-wide flag or active goes false; stopThread clears
        // active.
        while (SIPProvider.providerActive && active) {
            tempBuffer.reset();
            int cnt = 0;
            // the socket this pass reads; a failure is handled only while it is still the socket
            SslClientSocket reading = null;
            try {
                if (needsReconnect || socket == null || socket.isClosed()) {
                    synchronized (this) {
                        receiving = false;

                        // wait releases the monitor until changeSocket calls notify, or until an
                        // interrupt, which lands in the InterruptedException handler and restarts
                        // the pass.
                        wait();
                    }
                }
                reading = socket;

                // receiving is true while a pass is reading and false while waiting or after the
                // loop ends.
                receiving = true;

                cnt = 0;
                // The header bytes land at the start of the buffer and are overwritten by the
                // length bytes below. A negative read means the stream ended; it goes to the
                // general handler, which closes the socket.
                while (cnt < SIPProvider.getInstance().getHeaderLength()){
                    int r = socket.read(tempBuffer.arr, cnt, (SIPProvider.getInstance().getHeaderLength() - cnt));
                    if(r >= 0){
                        cnt += r;
                    }
                    else {
                        throw new Exception(" Invalid data read : read " + r + " Bytes out of " + SIPProvider.getInstance().getHeaderLength());
                    }
                }

                // two-byte big-endian message length; the two bytes may come in separate reads
                cnt = 0;
                while (cnt < 2) {
                    int r = socket.read(tempBuffer.arr, cnt, 2 - cnt);
                    if (r < 0)
                        throw new Exception(" Invalid data read : read " + r + " Bytes out of 2");
                    cnt += r;
                }
                // Example: bytes 0x01 and 0x2C give 1 * 256 + 44 = 300.
                int length = (tempBuffer.arr[0] & 0xFF) <<8 | (tempBuffer.arr[1] & 0xFF);

                tempBuffer.reset();
                // The two-byte value can reach 65535, so lengths that would not fit the 2000-byte
                // buffer past its offset are rejected before any body read.
                if (length > tempBuffer.arr.length - tempBuffer.offset) {
                    throw new Exception(" Invalid message length : " + length);
                }
                cnt = 0;
                while (cnt < length){
                    int r = socket.read(tempBuffer.arr, cnt, (length - cnt));
                    if(r >= 0){
                        cnt += r;
                    }
                    else {
                        throw new Exception(" Invalid data read : read " + r + " Bytes out of " + length);
                    }
                }

                tempBuffer.length = length;

                if (SIPProvider.getInstance().getHeaderLength() > 0) {
                    provider.stripHeader(tempBuffer);
                }

                // A zero-length frame is read and dropped without reaching the provider.
                if (length > 0) {
                    provider.onDataReceived(tempBuffer);
                }
            } catch (SocketTimeoutException ex) {

            } catch (InterruptedException exx) {

            } catch (SocketException exx) {
                // All three handlers follow the same rule: a failure on the socket this pass read
                // marks a reconnect and closes that socket, so the next pass waits for
                // changeSocket.
                if (socket != reading)
                    continue;
                needsReconnect = true;
                try {
                    socket.close();
                } catch (Exception exxx) {
                }
            } catch (ArrayIndexOutOfBoundsException exx) {
                if (socket != reading)
                    continue;
                needsReconnect = true;
                try {
                    socket.close();
                } catch (Exception exxx) {
                }
            } catch (Exception exx) {
                if (socket != reading)
                    continue;
                needsReconnect = true;
                try {
                    socket.close();
                } catch (Exception exxx) {
                }
            }
        }
        receiving = false;

    }

    /**
     * Clearing active before closing and interrupting means the read failure or wake-up that
     * follows ends the loop instead of starting another pass; the caller then sleeps 100 ms
     * without joining the thread.
     */
    public void stopThread() {
        active = false;
        try {
            socket.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        interrupt();
        try {
            Thread.sleep(100);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
