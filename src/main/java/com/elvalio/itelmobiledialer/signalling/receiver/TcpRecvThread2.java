/*
 * Receives signalling over short TCP connections. Each pass of run opens a new socket from the
 * factory and may send a login ping. It then reads one frame of header, two-byte big-endian length
 * and body, decodes it with ArrayEncoder, strips the header and passes it to the SIPProvider, then
 * closes the socket and starts over. While paused is set, SignallingSolution.isTcpTcp() is false,
 * or network log sharing is on, the thread waits on its own monitor, and wakeUp or stopThread wake
 * it. sendPing builds the outgoing frame in the same layout the receive side reads, mixing in
 * random bytes and the connection key.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import android.os.Process;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.socket.TcpSocketProvider;
import com.elvalio.itelmobiledialer.util.ArrayEncoder;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;
import com.elvalio.itelmobiledialer.util.RandomUtil;
import app.common.util.log.LogHelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Random;

public class TcpRecvThread2 extends Thread {

    private SIPProvider provider;
    TcpSocketProvider socketFactory;
    Socket socket = null;

    volatile boolean paused;
    volatile boolean running;

    public int status;


    /**
     * No socket is opened here; each pass of run makes its own through the factory.
     */
    public TcpRecvThread2(SIPProvider provider, String threadName, TcpSocketProvider socketFactory) {
        super(threadName);
        this.provider = provider;
        this.socketFactory = socketFactory;
        paused = false;
        running = true;
    }


    /**
     * running is cleared first, so the pass woken by the close, notify or interrupt leaves the
     * outer loop instead of reconnecting.
     */
    public void stopThread() {
        running = false;

        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            socket = null;
        }
        synchronized (this) {
            this.notify();
        }
        interrupt();
    }

    /**
     * Lets a thread waiting in run recheck paused, the signalling mode and log sharing after one
     * of them changes.
     */
    public void wakeUp() {
        try {
            synchronized (this) {
                this.notify();
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    @Override
    public void run() {
        // Raises the receiver to the urgent-audio priority of android.os.Process.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        ByteArray tempBuffer = new ByteArray(2000);
        while (SIPProvider.providerActive && running) {
            tempBuffer.reset();
            try {
                while (true) {
                    if (paused || !SignallingSolution.isTcpTcp() || NetworkLogSharingManager.isSharing()) {
                        // tested again under the monitor, so a wakeUp just before is not missed
                        synchronized (this) {
                            if (paused || !SignallingSolution.isTcpTcp() || NetworkLogSharingManager.isSharing())
                                wait();
                        }

                    } else {
                        // A 90-second read timeout makes a silent connection end in an exception;
                        // finally closes it and the next pass connects again.
                        socket = socketFactory.createSocket(true);
                        socket.setSoTimeout(90000);
                        // The ping is sent only while signallingReplySendingAddress holds no
                        // entries.
                        if(SIPProvider.getInstance().signallingReplySendingAddress.size()==0 ){
                            sendPing(socket);
                        }

                        int cnt = 0;
                        // On end of stream this loop stops early, and the readFully below then
                        // throws EOFException, which the catch handles.
                        while (cnt < SIPProvider.getInstance().getHeaderLength()){
                            int r = socket.getInputStream().read(tempBuffer.arr, cnt, (SIPProvider.getInstance().getHeaderLength() - cnt));
                            cnt += r;
                            if (r < 0) {
                                break;
                            }
                        }

                        // receive packet length in bytes, whole even when the two come apart
                        new DataInputStream(socket.getInputStream()).readFully(tempBuffer.arr, 0, 2);
                        // Example: bytes 0x00 and 0xC8 give 200.
                        int length = ((tempBuffer.arr[0]& 0xFF) << 8) | (tempBuffer.arr[1]& 0xFF);

                        tempBuffer.reset();
                        // Rejects any length the 2000-byte buffer cannot hold past its offset,
                        // before the body is read.
                        if (length > tempBuffer.arr.length - tempBuffer.offset) {
                            throw new IOException("Invalid message length: " + length);
                        }
                        cnt = 0;
                        while (cnt < length){
                            int r = socket.getInputStream().read(tempBuffer.arr, cnt, (length - cnt));
                            cnt += r;
                            if (r < 0) {
                                break;
                            }
                        }

                        tempBuffer.length = length;
                        // decode works in place and returns the new byte count, which replaces the
                        // length taken from the wire.
                        tempBuffer.length = ArrayEncoder.decode(tempBuffer.arr, tempBuffer.offset, tempBuffer.length);


                        if (SIPProvider.getInstance().getHeaderLength() > 0) {
                            provider.stripHeader(tempBuffer);
                        }
                        provider.onDataReceived(tempBuffer);
                        // one message per connection; the socket is closed below
                        break;
                    }
                }
            } catch (Exception exx) {
                exx.printStackTrace();
            }finally {
                try {
                    if (socket != null && !socket.isClosed()) {
                        socket.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a CRLF-separated text record of user name, password, operator code, an ANDROID line,
     * version and, if present, IMEI. When a header length is set, it obscures the record in one of
     * two ways. It then frames the result as header, two-byte length and body, the same layout run
     * reads.
     */
    private void sendPing(Socket socket) throws IOException {
        ByteArray pingitem = new ByteArray(1000);
        ByteArray ping = new ByteArray(1400);
        ping.append("PING2U=").append(provider.userName).append("\r\n");
        ping.append("P=").append(provider.password).append("\r\n");
        ping.append("O=").append(provider.operatorCode).append("\r\n");
        ping.append("ANDROID\r\n");
        ping.append("V=").append(SIPProvider.getVersion()).append("\r\n");
        if (!provider.imei.isEmpty()) {
            ping.append("IMEI=").append(provider.imei).append("\r\n");
        }

        if (SIPProvider.getInstance().useXorEncoding) {
            if(SIPProvider.getInstance().getHeaderLength() > 0) {
                int messageSize = ping.length;
                byte arrdata[] = ping.arr;
                int arroffset = ping.offset;

                // Pads the text with random bytes up to the length LogHelper.paddedLength gives,
                // but only if that stays under the 1400-byte buffer; otherwise the text goes out
                // unpadded.
                int newLength = LogHelper.paddedLength(100, messageSize);
                if (newLength < 1400) {
                    for (int i = messageSize; i < newLength; i++) {
                        arrdata[i + arroffset] = (byte) (RandomUtil.nextInt() & 0xFF);
                    }

                    ping.length = newLength;
                }

                //setting buffer for header
                pingitem.reset();
                // These random header bytes are the XOR key: they are prepended and left
                // unchanged.
                for (int i = 0; i < SIPProvider.getInstance().getHeaderLength(); i++) {
                    pingitem.appendByte(RandomUtil.nextInt() % 135 + 1);
                }
                ping.prepend(pingitem);


                // XOR the message with the random header bytes
                messageSize = ping.length;
                arrdata = ping.arr;
                arroffset = ping.offset;
                // Only the message bytes after the header change. Example with a 4-byte header:
                // byte 5 is XORed with byte 5 % 4 = 1 and byte 8 with byte 0, so the key repeats
                // every four bytes.
                for (int i = SIPProvider.getInstance().getHeaderLength(); i < SIPProvider.getInstance().getHeaderLength() + messageSize; i++) {
                    arrdata[i + arroffset] = (byte) (arrdata[i + arroffset] ^ arrdata[i % SIPProvider.getInstance().getHeaderLength() + arroffset]);
                }

            }
        }
        else {
            if(SIPProvider.getInstance().getHeaderLength() > 0) {
                provider.encrypt(ping);

                // HEADER is prepended after encryption. When it is longer than three bytes, its
                // fourth byte is replaced with a random value from 176 to 190, since nextInt(15)
                // gives 0 to 14.
                ping.prepend(SIPProvider.getInstance().HEADER);
                if (SIPProvider.getInstance().HEADER.getLength() > 3) {
                    ping.arr[ping.offset + 3] = (byte) (new Random().nextInt(15) + 176);
                }

                // Random padding is appended only when the total stays under 2000 bytes.
                int padding = RandomUtil.nextInt() % 100;

                int length = ping.length;
                byte arrdata[] = ping.arr;
                int arroffset = ping.offset;
                int newLength = length + padding;
                if (newLength < 2000) {
                    for (int i = length; i < newLength; i++) {
                        arrdata[i + arroffset] = (byte) (RandomUtil.nextInt() & 0xFF);
                    }

                    ping.length = newLength;
                }
            }
        }



        ByteArray tbuff = new ByteArray(SIPProvider.getInstance().getHeaderLength() + 2);

        byte connectionKey[] = SIPProvider.getConnectionKey();

        // header is filled with the connection key, padded with random bytes
        if (SIPProvider.getInstance().getHeaderLength() > 0) {
            byte[] headerBytes = tbuff.arr;

            // Example with a 6-byte header: an 8-byte key gives its first 6 bytes, while a 4-byte
            // key fills bytes 0 to 3 and random bytes fill 4 and 5.
            if (connectionKey.length > SIPProvider.getInstance().getHeaderLength()) {
                System.arraycopy(connectionKey, 0, headerBytes, 0, SIPProvider.getInstance().getHeaderLength());
            } else {
                System.arraycopy(connectionKey, 0, headerBytes, 0, connectionKey.length);

                for (int i = connectionKey.length; i < SIPProvider.getInstance().getHeaderLength(); i++) {
                    headerBytes[i] = (byte) (RandomUtil.nextInt() & 0xFF);
                }
            }
        }

        // Encoding runs after the padding and the XOR or encryption, and the returned length is
        // the one written into the frame.
        ping.length = ArrayEncoder.encode(ping.arr, ping.offset, ping.length);


        // two-byte big-endian length after the header
        tbuff.arr[SIPProvider.getInstance().getHeaderLength()] = (byte) ((ping.length >> 8) & 0xFF);
        tbuff.arr[SIPProvider.getInstance().getHeaderLength() + 1] = (byte) (ping.length & 0xFF);

        tbuff.length = SIPProvider.getInstance().getHeaderLength() + 2;

        // Prepending puts the header and length ahead of the body, so one write sends the whole
        // frame.
        ping.prepend(tbuff);




        socket.getOutputStream().write(ping.arr, ping.offset, ping.length);

        socket.getOutputStream().flush();


    }

}
