package com.elvalio.itelmobiledialer.media.receiver;

import app.net.tls2.SslClientSocket;
import com.elvalio.itelmobiledialer.media.MediaContext;
import com.elvalio.itelmobiledialer.media.PacketHandler;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

/**
 * Receives length-prefixed media over an SslClientSocket. Each packet is getRtpHeaderLength()
 * header bytes, a big-endian 2-byte length, then the payload. The header goes into receiveBuffer,
 * and the payload is read into readBuffer and copied after the header.
 */
public class TlsReceiverThread extends Thread {
    private static int threadCount = 0;
    public int streamId = -1;
    public volatile boolean paused;    // while set, the receive loop waits until a connection is switched in
    volatile SslClientSocket connection = null;
    private SIPProvider sipProvider;
    private MediaContext mediaController;
    private PacketHandler packetSink;
    private int packetCount = 0;
    private volatile boolean running;

    public TlsReceiverThread(SIPProvider provider, MediaContext controller, PacketHandler packetSink, SslClientSocket connection) {
        super(new StringBuilder("ReceiverThreadTLS_").append(++threadCount).toString());
        this.connection = connection;

        try {
            if (this.connection != null)
                this.connection.setTimeout (60000);
        }catch(Exception _ex){
            _ex.printStackTrace();
        }

        this.sipProvider = provider;
        this.mediaController = controller;
        this.packetSink = packetSink;
        running = true;
        paused = true;
    }

    /**
     * Only pauses and interrupts. running stays true, so the thread waits for the next
     * switchSocket instead of ending.
     */
    public void shutdown() {
        paused = true;
        this.interrupt();
    }

    @Override
    public void run() {

        running = true;
        final byte [] receiveBuffer = new byte[1600]; // audio packet
        final byte [] readBuffer = new byte [1600];
        DatagramPacket netPacket =
                new DatagramPacket( receiveBuffer, receiveBuffer.length );
        while (running) {
            // reset() is called on every pass while the flag stays set. Nothing is read until it
            // clears.
            if (sipProvider.mediaResetPending == true) {
                mediaController.reset();
                continue;
            }

            // Sleeps until switchSocket or an interrupt wakes it, then checks the reset and paused
            // flags again. The test is made again under the monitor, so a switch that came just
            // before is not missed.
            if (paused == true || connection == null || connection.isClosed ()) {

                synchronized (this) {
                    try {
                        if (paused == true || connection == null || connection.isClosed ())
                            wait();
                    } catch (Exception _ex) {
                        _ex.printStackTrace();
                    }
                }

                if (sipProvider.mediaResetPending == true || paused == true) {
                    continue;
                }
            }

            // A failed read pauses only if the connection was not switched meanwhile.
            SslClientSocket reading = connection;
            try {
                // A wake-up with no usable connection sleeps 5 ms before retrying instead of
                // spinning.
                if (connection == null || connection.isClosed ()) {
                    Thread.sleep( 5 );
                    continue;
                }
                int packetLength = 0;
                int packetReadLength = 0;
                // Loops over partial reads until the whole header is in receiveBuffer.
                // packetLength is the write offset.
                for( int remain = SIPProvider.getMediaConfig().getRtpHeaderLength(); remain > 0; remain -= packetReadLength ) {
                    packetReadLength = connection.read(receiveBuffer, packetLength,
                            SIPProvider.getMediaConfig().getRtpHeaderLength() - packetLength);

                    packetLength = packetLength + packetReadLength;
                }

                // packetLength is reset so it serves as the payload offset in readBuffer.
                packetLength = 0;

                byte packLenBuff[]=new byte[2];
                // The two length bytes may come in separate reads.
                for( int got = 0; got < 2; got += packetReadLength )
                    packetReadLength = connection.read( packLenBuff, got, 2 - got );
                int packLen = 0;
                packLen |= (packLenBuff [0] & 0xff) << 8;
                packLen |= (packLenBuff [1] & 0xff);
                // This cap keeps the payload loop inside readBuffer. The IOException pauses the
                // thread.
                if( packLen > readBuffer.length )
                    throw new IOException("Media packet length " + packLen + " exceeds buffer size");

                for( int remain = packLen; remain > 0; remain -= packetReadLength ) {
                    packetReadLength = connection.read(readBuffer, packetLength,
                            packLen - packetLength);

                    packetLength = packetLength + packetReadLength;
                }

                if( packetLength > receiveBuffer.length )
                    continue;

                // With framing, the first 4 payload bytes are a 2-byte header and a big-endian
                // 2-byte length. That length and the 4 bytes are subtracted.
                if( sipProvider.mediaFramingMode > 0 ){

                    //2byte header, 2byte length
                    // Example: packLen 200 with embedded length 16 leaves 180 bytes, copied from
                    // offset 4.
                    packLen = packLen - ((readBuffer [2] & 0xff) << 8 | (readBuffer [3] & 0xff)) - 4;

                    // A negative length or a copy past either buffer drops the packet without
                    // pausing.
                    if( !fitsPayload( readBuffer, 4, receiveBuffer, SIPProvider.getMediaConfig().getRtpHeaderLength(), packLen ) )
                        continue;
                    System.arraycopy( readBuffer, 4, receiveBuffer, SIPProvider.getMediaConfig().getRtpHeaderLength(), packLen );

                } else {
                    if( !fitsPayload( readBuffer, 0, receiveBuffer, SIPProvider.getMediaConfig().getRtpHeaderLength(), packLen ) )
                        continue;
                    System.arraycopy( readBuffer, 0, receiveBuffer, SIPProvider.getMediaConfig().getRtpHeaderLength(), packLen );
                }

                packetLength = 0;
                // The length handed on is header plus payload, e.g. 12 + 180 = 192.
                packetLength = packetLength + SIPProvider.getMediaConfig().getRtpHeaderLength() + packLen;

                ++packetCount;
                netPacket.setData (receiveBuffer);
                netPacket.setLength (packetLength);
                packetSink.handlePacket (netPacket);
            } catch (SocketTimeoutException e) {
                if (running == false)
                    break;
            } catch (ArrayIndexOutOfBoundsException e) {
                if (running == false)
                    break;
                paused = true;
            } catch (Exception e) {
                e.printStackTrace();
                if (running == false)
                    break;
                if (connection == reading)
                    paused = true;
            }
        }
    }

    /**
     * True only if len and both offsets are non-negative and the copy fits both arrays.
     */
    private static boolean fitsPayload(byte[] src, int srcPos, byte[] dst, int dstPos, int len) {
        return len >= 0 && srcPos >= 0 && dstPos >= 0
                && srcPos + len <= src.length && dstPos + len <= dst.length;
    }

    /**
     * Closes the old connection, then stores the new one with a 60 s timeout and the stream id.
     * paused is cleared before the notify, so the woken loop reads from the new connection.
     */
    public void switchSocket(SslClientSocket newConnection, int stream) {
        if (this.connection != null) {
            try {
                this.connection.close ();
            } catch (Exception _ex) {
                _ex.printStackTrace();
            }
            this.connection = null;
        }

        try{
            Thread.sleep( 5 );
        }catch (Exception _ex){

        }

        this.connection = newConnection;
        try {
            if (this.connection != null)
                this.connection.setTimeout (60000);
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }

        streamId = stream;
        packetCount = 0;
        paused = false;
        synchronized (this) {
            this.notify();
        }
    }

}
