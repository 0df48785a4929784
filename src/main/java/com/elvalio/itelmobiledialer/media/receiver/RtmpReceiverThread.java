/*
 * Receives media on a dedicated thread from a TlsSocket, copying each unit into a reused 1600-byte
 * buffer and handing it to the PacketHandler as a DatagramPacket. switchConnection closes any old
 * connection, installs the new one, clears paused and notifies the waiting loop. pause sets paused
 * and interrupts, and shutdown clears running, interrupts and closes the connection. A pending
 * media reset on the SIPProvider comes before reading on every pass, and the loop runs until
 * running is cleared.
 */
package com.elvalio.itelmobiledialer.media.receiver;

import app.net.tls2.TlsSocket;
import com.elvalio.itelmobiledialer.media.MediaContext;
import com.elvalio.itelmobiledialer.media.PacketHandler;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

public class RtmpReceiverThread extends Thread {
    private static int threadCount = 0;
    public int streamId = -1;
    public volatile boolean paused;    // while set, the receive loop waits until a connection is switched in
    volatile TlsSocket connection = null;
    private SIPProvider sipProvider;
    private MediaContext mediaController;
    private PacketHandler packetSink;
    private int packetCount = 0;
    private volatile boolean running;

    public RtmpReceiverThread(SIPProvider provider, MediaContext controller, PacketHandler packetSink, TlsSocket connection) {
        // Pre-increment, so the first thread is named ReceiverThreadRTMP_1.
        super(new StringBuilder("ReceiverThreadRTMP_").append(++threadCount).toString());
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
        // Starts paused, so run waits for switchConnection even when a connection was passed in.
        paused = true;
    }

    public void switchConnection(TlsSocket newConnection, int stream) {

        if (this.connection != null) {
            try {
                this.connection.close ();
            } catch (Exception _ex) {
                _ex.printStackTrace();
            }
            // From here until the assignment after the sleep the field is null, so a loop that
            // comes round waits on the monitor instead of touching the closed connection.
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
        // Set before notify, so the woken loop's re-test under the monitor sees it cleared; notify
        // must run with the monitor held.
        paused = false;
        synchronized (this) {
            this.notify();
        }
    }

    public void pause() {
        paused = true;
        // Ends a wait in run with an InterruptedException that is caught; with paused still set,
        // the loop waits again.
        this.interrupt();
    }

    @Override
    public void run() {
        running = true;
        final byte [] receiveBuffer = new byte[1600]; // audio packet
        DatagramPacket netPacket =
                new DatagramPacket( receiveBuffer, receiveBuffer.length );
        while (running) {
            // The flag is not cleared here, so reset is called on each pass until it is cleared
            // elsewhere.
            if (sipProvider.mediaResetPending == true) {
                mediaController.reset();
                continue;
            }

            // Sleeps until switchConnection or pause wakes it. The test is made again under the
            // monitor, so a switch that came just before is not missed. The reset and paused flags
            // are checked again after waking, and the connection test below skips a null or closed
            // connection.
            if (paused == true || connection == null || connection.isClosed ()) {

                synchronized (this) {
                    try {
                        if (paused == true || connection == null || connection.isClosed ())
                            wait();
                    }catch (Exception _ex){
                        _ex.printStackTrace();
                    }
                }

                if (sipProvider.mediaResetPending == true || paused == true) {
                    continue;
                }
            }

            // A failed read pauses only if the connection was not switched meanwhile.
            TlsSocket reading = connection;
            try {
                if( connection == null || connection.isClosed () ) continue;
                int packetLength = 0;
                if (sipProvider.mediaFramingMode > 0) {
                    // A mediaFramingMode above zero selects readRecord, otherwise readData; either
                    // count becomes the packet length.
                    packetLength = connection.readRecord( receiveBuffer );
                } else {
                    packetLength = connection.readData(receiveBuffer);
                }

                // A negative count would make setLength throw IllegalArgumentException, which the
                // last catch handles.
                if( packetLength > receiveBuffer.length ) continue;
                ++packetCount;

                // receiveBuffer is reused, so the next read overwrites the array the handler was
                // given.
                netPacket.setData( receiveBuffer );
                netPacket.setLength( packetLength );
                packetSink.handlePacket( netPacket );
            } catch (SocketTimeoutException _ex){
                // A timeout just starts another pass on the same connection, unless shutdown has
                // cleared running.
                if( running == false ) break;
            }catch (ArrayIndexOutOfBoundsException e) {
                if( running == false ) break;
                // Unlike the last catch, this pauses whether or not the connection was switched
                // meanwhile.
                paused = true;
            }catch (Exception _ex) {
                _ex.printStackTrace();
                if( running == false ) break;
                if( connection == reading ) paused = true;
            }
        }
    }

    public void shutdown() {
        // running is cleared before the interrupt and the close, so whichever catch or test the
        // loop reaches next makes it stop.
        running = false;
        this.interrupt();

        if( connection != null){
            try {
                connection.close ();
            } catch (IOException e) {
                e.printStackTrace ();
            }
        }
    }

}
