/*
 * Receives signalling datagrams on a DatagramSocket, runs each through a QuicDecoder and hands the
 * decoded bytes with the sender's address to the provider. The thread parks on its monitor while
 * idle or without an open socket. changeSocket closes the old socket, installs the new one with a
 * 30 second timeout, clears idle and notifies, while wakeUp notifies without changing any state.
 * Every exception, timeouts included, is swallowed and the loop tries again.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import com.elvalio.itelmobiledialer.protocol.builder.QuicDecoder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class SIPRecvThreadUDP extends Thread {
    public volatile boolean idle;
    public volatile DatagramSocket socket = null;
    public int port = -1;
    volatile boolean running;
    final Object lock = new Object();
    private QuicDecoder quicDecoder;
    private SIPProvider provider;

    public SIPRecvThreadUDP(SIPProvider provider ,String name, DatagramSocket psocket) {
        super(name);
        this.provider = provider;
        socket = psocket;
        if (socket != null) {
            this.socket = psocket;
            try {
                this.socket.setSoTimeout(30000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            idle = false;
        } else
            idle = true;
        running = true;
        quicDecoder = new QuicDecoder();
        quicDecoder.init();
    }

    public void changeSocket(DatagramSocket sock, int port) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
            socket = null;
        }
        try {
            Thread.sleep(5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        socket = sock;
        this.port = port;
        try {
            socket.setSoTimeout(30000);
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

    @Override
    public void run() {
        ByteArray recvData = new ByteArray(2000);
        // The packet shares recvData's array, so receive writes each datagram straight into the
        // buffer.
        DatagramPacket packet = new DatagramPacket(recvData.arr, 2000);
        while (SIPProvider.threadsRunning && running) {
            recvData.reset();
            try {
                // Parks until changeSocket notifies this monitor. The test is made under the
                // monitor, so a changeSocket just before is not missed.
                synchronized (this) {
                    if (idle || socket == null || socket.isClosed())
                        this.wait();
                }

                // receive shrinks the packet length to the last datagram's size, so the length is
                // reset on each pass or a larger datagram would be cut short.
                packet.setLength(2000);
                // Blocks for up to 30 seconds. A timeout, or the close that changeSocket performs,
                // throws and is swallowed below, and the next pass reads whichever socket is
                // current.
                socket.receive(packet);
                recvData.length = packet.getLength();
                byte[] data = packet.getData();

                // The decoder's return value becomes the packet length, and then the length handed
                // to the provider.
                packet.setLength(quicDecoder.decode(data,0,packet.getLength()));
                recvData.copy(packet.getData());
                recvData.length = packet.getLength();
                provider.onDatagramReceived(recvData, (InetSocketAddress) packet.getSocketAddress());
            } catch (Exception e) {

            }
        }
    }

    public void wakeUp() {
        synchronized (this) {
            notify();
        }
    }
}
