/*
 * Receives UDP datagrams on its own thread and passes each one to provider.onDatagramReceived.
 * When the dialer mode is 106 or the signalling extension is 110, it first decodes a DNS-wrapped
 * payload. The thread waits on its own monitor while idle is set or no open socket is present.
 * changeSocket and changeSocketWithKey install a socket with a 30000 ms timeout, clear idle, and
 * notify both that monitor and lock. The constructor with wake can start a helper thread that
 * waits on lock; the other constructor takes the decoding key.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import com.elvalio.itelmobiledialer.protocol.domain.DnsHeaderCodec;
import com.elvalio.itelmobiledialer.protocol.domain.SeparatedDnsCodec;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class UdpRecvThread extends Thread {
    public volatile DatagramSocket socket = null;
    public int port = -1;
    public volatile boolean idle;
    final Object lock = new Object();
    /**
     * Set by each received datagram and cleared by wakeUp; while it is set, the helper thread
     * waits on lock.
     */
    volatile boolean gotPacket;
    volatile boolean running;
    private SIPProvider provider;
    private volatile String key;

    public UdpRecvThread(SIPProvider sipProvider, String label, DatagramSocket socket, boolean wake) {
        super(label);
        this.provider = sipProvider;
        this.socket = socket;
        key = null;
        if (socket != null) {
            this.socket = socket;
            try {
                this.socket.setSoTimeout(30000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            idle = false;
        } else {
            idle = true;
        }
        running = true;
        if (wake) {
            // The helper thread runs while both running flags hold. It waits on lock while idle,
            // without an open socket, or after a packet; it sets idle when
            // NetworkLogSharingManager reports enabled, and otherwise sleeps 200 ms.
            new Thread(new Runnable() {
                public void run() {
                    while (SIPProvider.running && running) {
                        try {
                            if (idle || UdpRecvThread.this.socket == null || UdpRecvThread.this.socket.isClosed() || gotPacket) {
                                // tested again under the lock, so a wakeUp just before is not missed
                                synchronized (lock) {
                                    if (idle || UdpRecvThread.this.socket == null || UdpRecvThread.this.socket.isClosed() || gotPacket)
                                        lock.wait();
                                }
                            } else if (NetworkLogSharingManager.isEnabled()) {
                                // Setting idle parks the receiver at its next wait test and the
                                // helper on its next pass, until a socket change clears it.
                                idle = true;
                            } else {
                                Thread.sleep(200);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    public void wakeUp() {

        gotPacket = false;
        synchronized (lock) {
            lock.notify();
        }

    }

    /**
     * Run method for the receiver thread<br>
     * receives UDP packets and hands them to the provider
     */
    @Override
    public void run() {

        ByteArray data = new ByteArray(2000);

        DatagramPacket dPacket = new DatagramPacket(data.arr, 2000);

        while (SIPProvider.running && running) {
            // Any failure in a pass, including a receive timeout after 30000 ms, goes to the empty
            // catch, and the loop tests its flags again.
            try {
                data.reset();

                // The wait is not in a loop. After a notify the thread goes on to receive, so the
                // notifiers set the socket (changeSocket) or clear running (shutdown) first. The
                // test is made under the monitor, so a changeSocket just before is not missed.
                synchronized (this) {
                    if (idle || socket == null || socket.isClosed())
                        wait();
                }

                // The length goes back to 2000 each pass, because receive shrinks it to the size
                // of the previous datagram.
                dPacket.setLength(2000);

                socket.receive(dPacket);

                data.length = dPacket.getLength();

                gotPacket = true;
                if (DialerService.dialerMode == 106 || SIPProvider.getInstance().getCurrentSignalingExtension().equalsIgnoreCase("110")) {

                    // payload arrives wrapped in DNS packets
                    byte[] dnsParsedData = SIPProvider.dnsHeaderMode
                            ? DnsHeaderCodec.decode(data.arr, key)
                            : SeparatedDnsCodec.decode(data.arr, "###", key);

                    // Either codec decodes the whole 2000-byte buffer, not only the received
                    // length, with the current key; a null or empty result drops the datagram.
                    if (dnsParsedData != null && dnsParsedData.length != 0) {
                        data.copy(dnsParsedData);
                        // The decoded payload is reported with SIPProvider.remoteAddress, not with
                        // the datagram's source address.
                        provider.onDatagramReceived(data, SIPProvider.remoteAddress);
                        socket.close();
                    }
                } else
                    provider.onDatagramReceived(data, (InetSocketAddress) dPacket.getSocketAddress());
            } catch (Exception e) {
            }
        }
    }

    /**
     * The old socket is closed and cleared before the new one is installed, so the wait test sees
     * no open socket in between. With a null socket, setSoTimeout throws and the exception is
     * printed, but idle is still cleared.
     */
    public void changeSocket(DatagramSocket socket, int port) {
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (Exception e) {
            }
            this.socket = null;
        }
        try {
            Thread.sleep(5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.socket = socket;
        this.port = port;
        try {
            this.socket.setSoTimeout(30000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        idle = false;
        synchronized (this) {
            notify();
        }
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Takes the login key used for DNS decoding and starts no helper thread, so wakeUp and the
     * notifies on lock find no waiter.
     */
    public UdpRecvThread(SIPProvider sipProvider, String stLabel, DatagramSocket datagramSocket, String key) {
        super(stLabel);
        this.provider = sipProvider;
        this.socket = datagramSocket;
        this.key = key;
        if (datagramSocket != null) {
            this.socket = datagramSocket;
            try {
                this.socket.setSoTimeout(30000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            idle = false;
        } else {
            idle = true;
        }
        running = true;

    }

    /**
     * Follows the same steps as changeSocket and also replaces the key. The key is set before idle
     * is cleared and the thread notified, so the first datagram on the new socket is decoded with
     * the new key.
     */
    public void changeSocketWithKey(DatagramSocket socket, int port, String loginKey) {
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (Exception e) {
            }
            this.socket = null;
        }
        try {
            Thread.sleep(5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.socket = socket;
        this.key = loginKey;
        this.port = port;
        try {
            this.socket.setSoTimeout(30000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        idle = false;
        synchronized (this) {
            notify();
        }
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Close the receiver thread and its socket
     */
    public void shutdown() {
        // The notify on this object ends a wait in run, and the notify on lock ends the helper's
        // wait, so both loops reach their running test.
        running = false;
        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (this) {
            notify();
        }
        synchronized (lock) {
            lock.notify();
        }
        interrupt();
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
