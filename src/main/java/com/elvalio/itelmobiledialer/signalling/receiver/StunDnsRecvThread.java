/*
 * Loops on a datagram socket until shutdown clears running, and parks on its own monitor while
 * paused is set or no open socket is present. changeSocket closes a different old socket, installs
 * the new socket and login key, sets a 60000 ms receive timeout, clears paused and notifies the
 * parked thread. Each new thread takes a name with the next value of a static counter, starting
 * from 0.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import com.elvalio.itelmobiledialer.protocol.domain.SeparatedDnsCodec;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Receives DNS-wrapped datagrams, decodes them with SeparatedDnsCodec and key, and passes each
 * payload to provider.handleData with type 2.
 */
public class StunDnsRecvThread extends Thread {
    public DatagramSocket socket = null;
    public volatile boolean paused;
    private static int threadCount;
    private byte[] payload;
    private int receivedCount = 0;
    private volatile String key;
    private SIPProvider provider;
    private volatile boolean running;

    public StunDnsRecvThread(SIPProvider sipProvider, DatagramSocket datagramSocket, String key) {
        super("STUNRecvThreadDFProv_" + threadCount++);
        socket = datagramSocket;
        this.key = key;
        this.provider = sipProvider;
        running = true;
    }

    public void changeSocket(DatagramSocket datagramSocket, String loginKey) {
        // The old socket is closed only when it is a different object, so passing the socket
        // already in use keeps it open.
        if (socket != null && !socket.equals(datagramSocket)) {
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            socket = null;
        }
        try {
            Thread.sleep(5);
        } catch (Exception e) {
        }
        socket = datagramSocket;
        key = loginKey;

        try {
            if (socket != null)
                socket.setSoTimeout(60000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        paused = false;
        synchronized (this) {
            notify();
        }
        // Counts datagrams received since the last swap, restarting at 0 each time.
        receivedCount = 0;
    }

    /**
     * Run method for the receiver thread<br>
     * receives DNS-wrapped UDP packets and hands the payload to the data handler
     */
    public void run() {
        running = true;
        byte[] buffer = new byte[1600];

        DatagramPacket dPacket = new DatagramPacket(buffer, buffer.length);
        while (running) {
            // The test is made again under the monitor, so a changeSocket just before is not missed.
            if (paused || socket == null || socket.isClosed()) {
                synchronized (this) {
                    try {
                        if (paused || socket == null || socket.isClosed())
                            wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The packet's data is reset to the 1600-byte buffer each pass, because a decoded
            // payload replaced it on the previous pass; setData also restores the length to 1600.
            dPacket.setData(buffer);
            try {
                socket.receive(dPacket);
                receivedCount++;

                // The whole buffer goes to decode with the separator ### and the current key; a
                // null result drops the datagram.
                payload = SeparatedDnsCodec.decode(dPacket.getData(), "###", key);

                if (payload != null) {
                    dPacket.setData(payload);

                    provider.handleData(dPacket.getData(), dPacket.getLength(), 2);
                }
            } catch (Exception e) {
            } finally {
                if (socket != null && !socket.isClosed())
                    socket.close();
            }
        }
    }

    /**
     * Close the receiver thread and its socket
     */
    public void shutdown() {
        // The interrupt ends a wait, and closing the socket makes a blocked receive throw, so the
        // loop reaches its running test.
        running = false;
        interrupt();
        if (socket != null) {
            socket.close();
        }
    }

}
