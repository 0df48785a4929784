/*
 * Receives length-framed signalling from a TCP socket and passes each frame to the provider.
 * Unless the current signalling extension is "504", a frame is a header of getHeaderLength bytes,
 * a two-byte length and that many payload bytes, optionally decoded by ArrayEncoder; otherwise
 * FrameReader reads the frame. changeSocket, disconnect and shutdown, called from other threads,
 * swap, drop or close the socket and clear closeOnExit so the close they cause is not reported.
 * The run loop parks on this object's monitor while waiting is set or no open socket exists, and a
 * SocketListener learns of sockets the loop closes itself.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import com.elvalio.itelmobiledialer.protocol.builder.FrameReader;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ArrayEncoder;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.DataInputStream;
import java.io.EOFException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SIPRecvThreadFramed extends Thread {
    public volatile boolean waiting;
    public Socket socket = null;
    public int changeSource = -1;
    /**
     * Shared between threads: changeSocket, disconnect and shutdown clear it around their own
     * close, and the run loop sets it back after a read ends.
     */
    boolean closeOnExit = true;
    // with keepOpen, only a failed read closes the socket and reports it
    boolean keepOpen;
    volatile boolean running;
    SocketListener callback;
    private SIPProvider provider;

    public SIPRecvThreadFramed(SIPProvider provider, String name, Socket socket, SocketListener sl, boolean keepOpen) {
        super(name);
        this.provider = provider;
        callback = sl;
        this.keepOpen = keepOpen;
        if (socket != null) {
            this.socket = socket;
            try {
                // A read that sees no data for 30 seconds throws SocketTimeoutException, handled
                // in run.
                this.socket.setSoTimeout(30000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            waiting = false;
        } else
            waiting = true;
        running = true;
    }

    public void changeSocket(Socket sock, int changeSource) {
        synchronized (this) {
            if (this.socket != null && !this.socket.isClosed()) {
                // Cleared before the close so the read failure this causes is not reported to the
                // callback.
                closeOnExit = false;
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
            this.socket = sock;
            this.changeSource = changeSource;
            waiting = false;
            synchronized (this) {
                notify();
            }
            closeOnExit = true;
        }
    }

    //Similar to changeSocket but make idle after completion.
    public void disconnect() {
        // Set before closing, so the read that fails on the closed socket leaves the loop parked.
        waiting = true;
        if (socket != null && !socket.isClosed()) {
            closeOnExit = false;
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
        ByteArray recvData = new ByteArray(2000);
        while (SIPProvider.threadsRunning && running) {
            recvData.reset();
            // the socket this pass reads; a failure is handled only while it is still the socket
            Socket reading = null;
            try {
                // The test is made under the monitor, so a changeSocket just before is not missed.
                synchronized (this) {
                    if (waiting || socket == null || socket.isClosed())
                        this.wait();
                }
                reading = socket;
                int recvlen = 0;
                if (!SIPProvider.getInstance().getCurrentSignalingExtension().equals("504")) {
                    int l = 0;
                    // Loops because a single read may return fewer bytes than asked; end of
                    // stream throws EOFException, which parks the thread.
                    while (l < SIPProvider.getInstance().getHeaderLength()) {
                        recvlen = socket.getInputStream().read(recvData.arr, l, SIPProvider.getInstance().getHeaderLength() - l);
                        l += recvlen;
                        if (recvlen < 0)
                            throw new EOFException();
                    }
                    // the header is followed by a two-byte big-endian payload length
                    new DataInputStream(socket.getInputStream()).readFully(recvData.arr, 0, 2);

                    // Masking with 0xFF undoes sign extension: bytes 0x01 and 0x2C give 1*256+44 =
                    // 300, and a byte 0xF0, read as -16, counts as 240.
                    int length1 = recvData.arr[0];
                    int length2 = recvData.arr[1];
                    int length = 0xFF & length1;
                    length <<= 8;
                    length |= 0xFF & length2;

                    // An oversized length is thrown as ArrayIndexOutOfBoundsException, which parks
                    // the thread like a failed read.
                    if (length > recvData.arr.length) {
                        throw new ArrayIndexOutOfBoundsException(length);
                    }

                    // The header and length bytes are overwritten, because the payload is read
                    // from index 0.
                    recvData.reset();
                    l = 0;

                    while (l < (length)) {
                        recvlen = socket.getInputStream().read(recvData.arr, l, (length) - l);
                        l += recvlen;
                        if (recvlen < 0)
                            throw new EOFException();
                    }
                    recvlen = length;
                    recvData.length = recvlen;

                    // The payload is decoded in place only when DialerService.payloadEncoding
                    // equals 103, and the decoder's result becomes the length.
                    if(DialerService.payloadEncoding == 103){
                        recvData.length = ArrayEncoder.decode(recvData.arr,
                                recvData.offset,recvData.length);
                    }

                } else {
                    recvData.length = FrameReader.readFrame(socket.getInputStream(), recvData.arr);
                    recvlen = recvData.length;
                }

                closeOnExit = true;
                if (SIPProvider.getInstance().getHeaderLength() > 0)
                    provider.stripHeader(recvData);

                if (recvlen > 0)
                    provider.onDataReceived(recvData);
            } catch (SocketTimeoutException e) {
                // A timeout leaves waiting unchanged. Without keepOpen, finally still closes and
                // reports the socket; with keepOpen, the loop simply reads again.
                closeOnExit = true;
            } catch (ArrayIndexOutOfBoundsException e) {
                waiting = true;
                closeOnExit = true;
            } catch (Exception e) {
                e.printStackTrace();
                // If changeSocket installed a new socket during the read, the failure belongs to
                // the old one and the loop keeps reading the new one.
                if (socket == reading)
                    waiting = true;
            } finally {
                // Only the socket this pass read is closed and reported, and with keepOpen only
                // after a failure set waiting.
                if (callback != null && closeOnExit && socket == reading && (!keepOpen || waiting)) {
                    try {
                        if (socket != null && !socket.isClosed()) {
                            socket.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    callback.onSocketClosed(socket, "finally");
                }
            }
        }
    }

    /**
     * The socket is closed with closeOnExit cleared so the failing read goes unreported; notify
     * ends a wait and interrupt reaches a thread between checks.
     */
    public void shutdown() {
        running = false;
        if (socket != null && !socket.isClosed()) {
            closeOnExit = false;
            try {
                this.socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            socket = null;
        }
        synchronized (this) {
            notify();
        }
        interrupt();
    }
}
