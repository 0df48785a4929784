/*
 * Reads framed messages from a TCP socket on its own thread and passes each payload to
 * provider.receiveData. Each frame is the provider's header of getHeaderLength bytes, then a
 * two-byte length, then that many payload bytes. A 1000 ms read timeout lets the loop recheck its
 * flags every second. changeSocket swaps sockets under the object's lock and interrupts the
 * thread. A read failure on the socket still in place calls shutdown, and a null or closed socket
 * ends the loop with break.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.DataInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TcpRecvThread extends Thread {
    volatile Socket socket = null;
    String label = "";
    volatile boolean running = false;
    private SIPProvider provider;

    public TcpRecvThread(SIPProvider sipProvider, String stLabel, Socket socket) {
        this.provider = sipProvider;
        this.socket = socket;
        try {
            this.socket.setSoTimeout(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        label = stLabel;
        running = true;
    }

    public synchronized void changeSocket(Socket socket, String label) {
        Socket oldSocket = this.socket;
        this.socket = socket;
        try {
            socket.setSoTimeout(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (oldSocket != null) {
            try {
                oldSocket.close();
            } catch (Exception e) {
            }
        }
        interrupt();
    }

    @Override
    public void run() {
        ByteArray data = new ByteArray(2000);
        running = true;
        while (SIPProvider.running && running) {
            data.reset();
            // the socket this pass reads; a failure on a socket changed meanwhile ends nothing
            Socket reading = socket;
            try {

                if (socket != null && !socket.isClosed()) {
                    int count = 0;
                    // Header bytes land at the start of the buffer and are then overwritten by the
                    // length and payload, so they are skipped, not used.
                    while (count < SIPProvider.getInstance().getHeaderLength()) {
                        count += socket.getInputStream().read(data.arr, count, SIPProvider.getInstance().getHeaderLength() - count);
                    }

                    // two-byte big-endian length prefix, read whole even when the bytes come apart
                    new DataInputStream(socket.getInputStream()).readFully(data.arr, 0, 2);
                    // For example, bytes 0x01 0x2C give length 300.
                    int length = ((data.arr[0] & 0xFF) << 8) | (data.arr[1] & 0xFF);
                    count = 0;
                    // A frame longer than the buffer, say 2100 bytes, replaces it with a 2100-byte
                    // one, which is then kept for later frames.
                    if (length > data.arr.length) {
                        data = new ByteArray(length);
                    }
                    data.reset();

                    while (count < length) {
                        count += socket.getInputStream().read(data.arr, count, length - count);
                    }
                    data.length = length;
                    // The payload starts at index 0 and data.length counts only payload bytes,
                    // because the reset and the payload read overwrite the two length bytes.
                    provider.receiveData(data.arr, data.length);
                } else {
                    break;
                }
            } catch (SocketTimeoutException e) {
            } catch (Exception e) {
                e.printStackTrace();
                if (socket == reading)
                    shutdown();
            }
        }
    }

    /**
     * Close the receiver thread and its socket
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
