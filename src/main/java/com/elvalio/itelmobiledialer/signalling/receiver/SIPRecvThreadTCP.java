package com.elvalio.itelmobiledialer.signalling.receiver;

import com.elvalio.itelmobiledialer.protocol.builder.PacketEncoder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Reads frames from a plain TCP socket through PacketEncoder and passes them to the provider. With
 * a callback set, each pass that ends with closeOnExit true closes the socket and reports it to
 * onSocketClosed, unless keepOpen asks that only a failed read do so.
 */
public class SIPRecvThreadTCP extends Thread {
    public volatile boolean waiting;
    public Socket socket = null;
    public int changeSource = -1;
    boolean closeOnExit = true;
    // with keepOpen, only a failed read closes the socket and reports it
    boolean keepOpen;
    volatile boolean running;
    PacketEncoder frameReader;
    SocketListener callback;
    private SIPProvider provider;

    public SIPRecvThreadTCP(SIPProvider provider, String name, Socket socket, SocketListener sl, boolean keepOpen) {
        super(name);
        this.provider = provider;
        callback = sl;
        this.keepOpen = keepOpen;
        if (socket != null) {
            this.socket = socket;
            try {
                this.socket.setSoTimeout(30000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            waiting = false;
        } else
            waiting = true;
        running = true;
        frameReader = new PacketEncoder();
    }

    /**
     * The swap runs under this monitor. closeOnExit is false while the old socket is closed, so a
     * finally running in that window does not report this close; it is set back to true at the
     * end.
     */
    public void changeSocket(Socket sock, int changeSource) {
        synchronized (this) {
            if (this.socket != null && !this.socket.isClosed()) {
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
        // waiting is set first so run parks instead of reading after the close. socket stays null
        // until changeSocket.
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
        try {
            sleep(200);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        while (SIPProvider.threadsRunning && running) {
            recvData.reset();
            // the socket this pass reads; a failure is handled only while it is still the socket
            Socket reading = null;
            try {
                // Parks until changeSocket or shutdown notifies this monitor. The test is made
                // under the monitor, so a changeSocket just before is not missed.
                synchronized (this) {
                    if (waiting || socket == null || socket.isClosed())
                        this.wait();
                }
                reading = socket;
                recvData.reset();

                recvData.length = frameReader.readFrame(socket.getInputStream(), recvData.arr);
                // Taken before stripHeader, which may change recvData.length.
                int recvlen = recvData.length;
                closeOnExit = true;
                if (SIPProvider.getInstance().getHeaderLength() > 0)
                    provider.stripHeader(recvData);
                // Zero-length frames are not passed on.
                if (recvlen > 0)
                    provider.onDataReceived(recvData);
            } catch (SocketTimeoutException e) {
                closeOnExit = true;
            } catch (ArrayIndexOutOfBoundsException e) {
                waiting = true;
                closeOnExit = true;
            } catch (Exception e) {
                e.printStackTrace();
                if (socket == reading)
                    waiting = true;
            } finally {
                // closeOnExit is cleared only by changeSocket, disconnect and shutdown, so their
                // deliberate closes are not reported to the callback, nor is a close once the
                // socket was changed. With keepOpen, only a failed read that parked the thread
                // closes it.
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
     * closeOnExit is cleared so this close is not reported. notify and interrupt wake run, which
     * then exits on running.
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
