/*
 * Receives UDP datagrams on a socket that changeSocket can swap at run time. Each datagram is
 * decoded in place with ArrayEncoder and passed to the SIPProvider's handleData with the value 2.
 * While paused or without an open socket, the thread waits on its own monitor, and changeSocket
 * and stopThread notify it. Errors, including read timeouts and receives broken by closing the
 * socket, are swallowed and the loop tries again.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ArrayEncoder;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UdpRecvThread2 extends Thread {

    private SIPProvider provider;

    volatile boolean paused;
    volatile boolean running;
    volatile DatagramSocket socket = null;

    final Object lock = new Object();

    /**
     * A null socket starts the thread paused, so run waits until changeSocket supplies one.
     */
    public UdpRecvThread2(SIPProvider provider, String threadName, DatagramSocket _socket) {
        super(threadName);
        this.provider = provider;
        this.socket = _socket;
        if (_socket != null) {
            socket = _socket;
            try {
                socket.setSoTimeout(30000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            paused = false;
        } else {
            paused = true;
        }
        running = true;
    }


    /**
     * Closing the old socket makes a receive blocked in run throw. Setting paused false before
     * notify lets the woken pass get through its recheck and read from the new socket.
     */
    public void changeSocket(DatagramSocket _newSocket,int localport) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
            socket = null;
        }
        try {
            Thread.sleep(5);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        socket = _newSocket;
        try {
            socket.setSoTimeout(30000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        paused = false;
        synchronized (this) {
            this.notify();
        }
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void run() {
        ByteArray tempBuffer = new ByteArray(2000);
        // The packet wraps the buffer's array, so each datagram lands in tempBuffer without a
        // copy.
        DatagramPacket packet = new DatagramPacket(tempBuffer.arr, 2000);
        while (SIPProvider.providerActive && running) {
            tempBuffer.reset();
            try {
                // The test is made under the monitor, so a changeSocket just before is not missed.
                synchronized (this) {
                    if (paused || socket == null || socket.isClosed())
                        this.wait();
                }

                // receive shrinks the packet length to the size of the last datagram, so it is
                // reset to 2000 on each pass; without this a larger datagram would be cut short.
                packet.setLength(2000);
                socket.receive(packet);
                tempBuffer.length = packet.getLength();

                // decode works in place and returns the new length that is passed to handleData.
                tempBuffer.length = ArrayEncoder.decode(tempBuffer.arr, tempBuffer.offset, tempBuffer.length);
                provider.handleData(tempBuffer.arr, tempBuffer.length, 2);
            } catch (Exception exx) {
                // timeouts and closed sockets are retried on the next pass
            }
        }
    }

    /**
     * Clearing running first makes the close, notify or interrupt end the loop; the caller then
     * sleeps 100 ms without joining the thread.
     */
    public void stopThread() {
        running = false;

        try {
            socket.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        synchronized (this) {
            this.notify();
        }
        synchronized (lock) {
            lock.notify();
        }
        interrupt();

        try {
            Thread.sleep(100);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
