/*
 * Reads RTP media from a TCP socket on its own thread and hands each packet to the PacketHandler
 * as a DatagramPacket. The media config's mediaEncodeExtension picks the wire framing: "504" reads
 * through FrameReader, "505" through the PacketEncoder and "507" through NetUtils.readPacket. Any
 * other value reads the RTP header, a two-byte length and the payload straight from the stream,
 * and "508" also decodes the payload through ArrayEncoder. Every branch checks its copy with
 * fitsPayload and places payload at the RTP header offset of a reused 1600-byte receiveBuffer.
 * With mediaFramingMode above zero, the last three take a second embedded length and four more
 * bytes off the payload length. switchSocket installs a socket and wakes the waiting loop, and
 * shutdown stops it.
 */
package com.elvalio.itelmobiledialer.media.receiver;

import app.net.tls.NetUtils;
import com.elvalio.itelmobiledialer.media.MediaContext;
import com.elvalio.itelmobiledialer.media.PacketHandler;
import com.elvalio.itelmobiledialer.protocol.builder.FrameReader;
import com.elvalio.itelmobiledialer.protocol.builder.PacketEncoder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ArrayEncoder;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TcpReceiverThread extends Thread {
    public int streamId = -1;
    public volatile boolean paused;    // while set, the receive loop waits until a socket is switched in
    public Socket socket = null;
    /**
     * Used only by the "505" branch, which reads one encoded packet through it.
     */
    PacketEncoder packetReader;
    private SIPProvider sipProvider;
    private MediaContext mediaController;
    private PacketHandler packetSink;
    private int packetCount = 0;
    private volatile boolean running;
    private static int threadCount = 0;

    public TcpReceiverThread(SIPProvider provider, MediaContext controller, PacketHandler packetSink, Socket socket) {
        // Post-increment, so the first thread is named ReceiverThreadTCP_0.
        super(new StringBuilder("ReceiverThreadTCP_").append(threadCount++).toString());
        this.socket = socket;
        this.sipProvider = provider;
        this.mediaController = controller;
        this.packetSink = packetSink;
        running = true;
        // Starts paused, so run waits for switchSocket even when a socket was passed in.
        paused = true;
        packetReader = new PacketEncoder();
    }

    public void switchSocket(Socket newSocket, int stream) {

        if (this.socket != null) {
            try {
                this.socket.close ();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // From here until the assignment after the sleep the field is null, so a loop that
            // comes round waits on the monitor instead of reading the closed socket.
            this.socket = null;
        }

        try{
            Thread.sleep( 5 );
        }catch (Exception _ex){

        }

        this.socket = newSocket;
        try {
            if (this.socket != null)
                this.socket.setSoTimeout (60000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        streamId = stream;
        // Cleared before notify, so the woken loop's re-test under the monitor lets it through;
        // the catches in run set it again after a failure.
        paused = false;
        synchronized (this) {
            this.notify();
        }
        packetCount = 0;
    }

    @Override
    public void run() {

        running = true;
        final byte[] receiveBuffer = new byte[1600]; // audio packet
        final byte[] readBuffer = new byte[1600];
        DatagramPacket netPacket =
                new DatagramPacket( receiveBuffer, receiveBuffer.length );
        while (running) {
            if (sipProvider.mediaResetPending == true) {
                mediaController.reset();
                continue;
            }

            // The reset check stays inside the synchronized block. continue leaves the block and
            // releases the monitor. The test is made again under the monitor, so a switch that
            // came just before is not missed.
            if (paused || socket == null || socket.isClosed ()) {
                synchronized (this) {
                    try {
                        if (paused || socket == null || socket.isClosed ())
                            wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (sipProvider.mediaResetPending == true) {
                        continue;
                    }
                }
            }

            // A failed read pauses only if the socket was not switched meanwhile.
            Socket reading = socket;
            try {
                if (socket == null || socket.isClosed ()) {
                    // The short sleep keeps the loop from spinning while no socket is usable; an
                    // interrupt from shutdown ends it with InterruptedException, and the last
                    // catch then breaks out.
                    Thread.sleep( 5 );
                    continue;
                }
                // payload length of the received packet
                int packetLength = 0;
                // total length handed on: RTP header bytes read into receiveBuffer plus payload
                int readLength = 0;
                if( !SIPProvider.getMediaConfig().mediaEncodeExtension.isEmpty() &&
                        SIPProvider.getMediaConfig().mediaEncodeExtension.equals ("504")) {
                    // readFrame puts one frame in readBuffer and returns its length; anything
                    // under 6 bytes is skipped, since six extra bytes are subtracted below.
                    int readPacketLen = FrameReader.readFrame(socket.getInputStream(), readBuffer);
                    if( readPacketLen < 6)
                        continue;
                    int lenDecoded=0;
                    int rtpHeaderLen = SIPProvider.getMediaConfig().getRtpHeaderLength();
                    // Big-endian length in the two bytes at offsets 4 and 5 past the RTP header;
                    // an index beyond readBuffer throws ArrayIndexOutOfBoundsException, which
                    // pauses the thread.
                    lenDecoded |= (readBuffer [4 + rtpHeaderLen] & 0xff) << 8;
                    lenDecoded |= (readBuffer [5 + rtpHeaderLen] & 0xff);

                    // Example with a 12-byte header: a 200-byte frame whose embedded length is 20
                    // gives 174 bytes. These are the 12 header bytes plus 162 payload bytes copied
                    // from offset 18 to offset 12.
                    int payloadLen = readPacketLen - lenDecoded - 6;
                    if (!fitsPayload(readBuffer, 6 + rtpHeaderLen, receiveBuffer, rtpHeaderLen, payloadLen - rtpHeaderLen))
                        continue;

                    System.arraycopy ( readBuffer, 0, receiveBuffer, 0, SIPProvider.getMediaConfig().getRtpHeaderLength() );
                    System.arraycopy ( readBuffer, 6+SIPProvider.getMediaConfig().getRtpHeaderLength(), receiveBuffer,
                            SIPProvider.getMediaConfig().getRtpHeaderLength(), payloadLen - SIPProvider.getMediaConfig().getRtpHeaderLength() );

                    readLength = readLength + payloadLen;
                    packetLength = packetLength + payloadLen;

                } else if( !SIPProvider.getMediaConfig().mediaEncodeExtension.isEmpty() &&
                        SIPProvider.getMediaConfig().mediaEncodeExtension.equals ("505")) {
                    // readEncoded fills readBuffer with one packet and returns its length, which
                    // is taken as the payload length.
                    int packLen = packetReader.readEncoded(socket.getInputStream(), readBuffer);
                    if (sipProvider.mediaFramingMode > 0) {

                        //2byte header, 2byte length
                        // Example: packLen 100 with embedded length 10 leaves 86 payload bytes,
                        // taken from offset 4.
                        packLen = packLen - ((readBuffer [2] & 0xff) << 8 | (readBuffer [3] & 0xff)) - 4;

                        if (!fitsPayload(readBuffer, 4, receiveBuffer, SIPProvider.getMediaConfig().getRtpHeaderLength(), packLen))
                            continue;
                        System.arraycopy(readBuffer, 4, receiveBuffer, SIPProvider.getMediaConfig().getRtpHeaderLength(), packLen);
                    } else {
                        // Without framing, the whole packet is payload and lands right after the
                        // RTP header region.
                        if (!fitsPayload(readBuffer, 0, receiveBuffer, SIPProvider.getMediaConfig().getRtpHeaderLength(), packLen))
                            continue;
                        System.arraycopy( readBuffer, 0, receiveBuffer, SIPProvider.getMediaConfig().getRtpHeaderLength(), packLen);
                    }

                    readLength = readLength + packLen;
                    packetLength = packetLength + packLen;

                } else if( !SIPProvider.getMediaConfig().mediaEncodeExtension.isEmpty() &&
                        SIPProvider.getMediaConfig().mediaEncodeExtension.equals ("507")) {
                    // The count returned here only decides whether the pass goes on; the copy
                    // length comes from the two bytes right after the RTP header.
                    int packLen = NetUtils.readPacket( socket.getInputStream (), readBuffer, 0 );
                    if( packLen <= 0 ){
                        continue;
                    }

                    int pos = SIPProvider.getMediaConfig().getRtpHeaderLength();
                    int packLenFirst2Bytes = 0;
                    packLenFirst2Bytes |= (readBuffer [pos++] & 0xff) << 8;
                    packLenFirst2Bytes |= (readBuffer [pos++] & 0xff);

                    if (sipProvider.mediaFramingMode > 0) {

                        //2byte header, 2byte length
                        pos += 2;
                        // Example with a 12-byte header: bytes 12-13 give 100, bytes 14-15 are
                        // skipped and bytes 16-17 give 10, so 86 bytes are copied from offset 6.
                        int embeddedLen = 0;
                        embeddedLen |= (readBuffer [pos++] & 0xff) << 8;
                        embeddedLen |= (readBuffer [pos++] & 0xff);
                        packLenFirst2Bytes = packLenFirst2Bytes - embeddedLen - 4;
                        if (!fitsPayload(readBuffer, 6, receiveBuffer, SIPProvider.getMediaConfig().getRtpHeaderLength(), packLenFirst2Bytes))
                            continue;
                        System.arraycopy(readBuffer, 6, receiveBuffer, SIPProvider.getMediaConfig().getRtpHeaderLength(), packLenFirst2Bytes);
                    } else {
                        if (!fitsPayload(readBuffer, 0, receiveBuffer, SIPProvider.getMediaConfig().getRtpHeaderLength(), packLenFirst2Bytes))
                            continue;
                        System.arraycopy( readBuffer, 0, receiveBuffer, SIPProvider.getMediaConfig().getRtpHeaderLength(), packLenFirst2Bytes);
                    }

                    readLength = readLength + packLenFirst2Bytes;
                    packetLength = packetLength + packLenFirst2Bytes;
                } else {
                    // the RTP header is read straight into receiveBuffer
                    while (readLength < SIPProvider.getMediaConfig().getRtpHeaderLength()
                            && socket.getInputStream().available() >= 0) {
                        // A read may return fewer bytes than asked, so this repeats until the
                        // whole RTP header is at the front of receiveBuffer.
                        readLength += socket.getInputStream().read(receiveBuffer, readLength,
                                SIPProvider.getMediaConfig().getRtpHeaderLength()
                                        - readLength);
                    }

                    byte packLenBuff[] = new byte[2];
                    // Two-byte big-endian payload length, read whole even when the bytes come
                    // apart. For example, 0x01 0x2C gives 300.
                    new DataInputStream(socket.getInputStream()).readFully(packLenBuff, 0, 2);
                    int packLen = 0;

                    packLen |= (packLenBuff[0] & 0xff) << 8;
                    packLen |= (packLenBuff[1] & 0xff);
                    // A length over 1600 cannot fit readBuffer; the IOException reaches the last
                    // catch, which pauses if the socket is unchanged.
                    if (packLen > readBuffer.length)
                        throw new IOException("Media packet length " + packLen + " exceeds buffer size");

                    int payloadRead = 0;
                    // Loops for the same reason as the header read, until packLen bytes are in
                    // readBuffer.
                    while (payloadRead < packLen
                            && socket.getInputStream().available() >= 0) {
                        payloadRead += socket.getInputStream().read(readBuffer, payloadRead,
                                packLen - payloadRead);
                    }

                    if( !SIPProvider.getMediaConfig().mediaEncodeExtension.isEmpty() &&
                            SIPProvider.getMediaConfig().mediaEncodeExtension.equals("508")){
                        // The decoded count replaces packLen for the framing and copy below.
                        packLen = ArrayEncoder.decode(readBuffer, 0, packLen);
                    }
                    if (sipProvider.mediaFramingMode > 0) {

                        //2byte header, 2byte length
                        packLen = packLen - ((readBuffer[2] & 0xff) << 8 | (readBuffer[3] & 0xff)) - 4;

                        if (!fitsPayload(readBuffer, 4, receiveBuffer, SIPProvider.getMediaConfig().getRtpHeaderLength(), packLen))
                            continue;
                        System.arraycopy(readBuffer, 4, receiveBuffer, SIPProvider.getMediaConfig().getRtpHeaderLength(), packLen);
                    } else {
                        if (!fitsPayload(readBuffer, 0, receiveBuffer, SIPProvider.getMediaConfig().getRtpHeaderLength(), packLen))
                            continue;
                        System.arraycopy(readBuffer, 0, receiveBuffer, SIPProvider.getMediaConfig().getRtpHeaderLength(), packLen);
                    }

                    // readLength already holds the header length, so a 300-byte payload behind a
                    // 12-byte header hands on 312 bytes.
                    readLength = readLength + packLen;
                    packetLength = packetLength + packLen;
                }

                if( packetLength > receiveBuffer.length )
                    continue;

                ++packetCount;
                netPacket.setData (receiveBuffer);
                // The packet starts at index 0 of receiveBuffer; the array is reused, so the next
                // pass overwrites what the handler was given.
                netPacket.setLength (readLength);
                packetSink.handlePacket (netPacket);
            } catch (SocketTimeoutException e) {
                // A timeout just starts another pass on the same socket, unless shutdown has
                // cleared running.
                if (running == false)
                    break;
            } catch (ArrayIndexOutOfBoundsException e) {
                if (running == false)
                    break;
                // Pauses whether or not the socket was switched meanwhile; switchSocket is what
                // clears it again.
                paused = true;
            } catch (Exception e) {
                e.printStackTrace();
                if (running == false)
                    break;
                if (socket == reading)
                    paused = true;
            }
        }
    }

    /**
     * True only when all three positions are non-negative and both ranges end inside their arrays,
     * so the System.arraycopy that follows cannot throw. For example, srcPos 4 with len 1597 ends
     * at 1601, past a 1600-byte array, and the packet is dropped.
     */
    private static boolean fitsPayload(byte[] src, int srcPos, byte[] dst, int dstPos, int len) {
        return len >= 0 && srcPos >= 0 && dstPos >= 0
                && srcPos + len <= src.length && dstPos + len <= dst.length;
    }

    public void shutdown() {
        // running is cleared first, so whichever catch the interrupted or closed read reaches
        // breaks out of the loop.
        running = false;
        this.interrupt();

        if( socket != null ) {
            try {
                // Closing a java.net.Socket makes a read blocked on its stream throw
                // SocketException.
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
