/*
 * Runs a media receive loop on its own thread: each pass reads one unit from a TlsRecordSocket
 * into a reused 1600-byte buffer and hands it to the PacketHandler wrapped in a DatagramPacket.
 * The thread starts paused and waits on its own monitor until switchConnection installs a
 * connection, clears paused and calls notify. pause sets the flag again and interrupts the thread.
 * While the provider's reset flag is set, every pass calls the media context's reset instead of
 * reading.
 */
package com.elvalio.itelmobiledialer.media.receiver;

import app.net.tls2.TlsRecordSocket;
import com.elvalio.itelmobiledialer.media.MediaContext;
import com.elvalio.itelmobiledialer.media.PacketHandler;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

public class PtlsReceiverThread extends Thread {
    private static int threadCount = 0;
    public int streamId = -1;
    public volatile boolean paused;    // while set, the receive loop waits until a connection is switched in
    volatile TlsRecordSocket connection = null;
    private SIPProvider sipProvider;
    private MediaContext mediaController;
    private PacketHandler packetSink;
    private int packetCount = 0;
    private volatile boolean running;

    public PtlsReceiverThread(SIPProvider provider, MediaContext controller, PacketHandler packetSink, TlsRecordSocket connection) {
        // Pre-increment, so the first thread is named ReceiverThreadPTLS_1.
        super(new StringBuilder("ReceiverThreadPTLS_").append(++threadCount).toString());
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

    public void pause() {
        paused = true;
        // The interrupt ends a wait in run with an InterruptedException, which is caught and
        // printed; paused is still set, so the loop goes back to waiting.
        this.interrupt();
    }

    @Override
    public void run() {
        running = true;
        final byte [] receiveBuffer = new byte[1600]; // audio packet
        DatagramPacket netPacket =
                new DatagramPacket( receiveBuffer, receiveBuffer.length );

        while (running) {
            // The flag is not cleared here, so reset repeats on each pass until it is cleared
            // elsewhere.
            if (sipProvider.mediaResetPending == true) {
                mediaController.reset();
                continue;
            }

            // Sleeps until switchConnection or pause wakes it, then checks the reset and paused
            // flags again. The test is made again under the monitor, so a switch that came just
            // before is not missed.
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
            TlsRecordSocket reading = connection;
            try {
                if( connection == null || connection.isClosed () ) continue;
                int packetLength = 0;
                if (sipProvider.mediaFramingMode > 0) {
                    // A mediaFramingMode above zero selects readRecord, otherwise readData; the
                    // returned count is used as the packet length.
                    packetLength = connection.readRecord( receiveBuffer );
                } else {
                    packetLength = connection.readData(receiveBuffer);
                }

                // A negative count would make setLength throw IllegalArgumentException, which the
                // last catch handles.
                if( packetLength > receiveBuffer.length ) continue;
                ++packetCount;

                // The same array is passed each time, so the next read overwrites what the handler
                // received.
                netPacket.setData( receiveBuffer );
                netPacket.setLength( packetLength );
                packetSink.handlePacket( netPacket );
            } catch (SocketTimeoutException _ex){
                // A timeout is not a failure: the same connection is read again.
                if( running == false ) break;
            }catch (ArrayIndexOutOfBoundsException e) {
                if( running == false ) break;
                // Pauses even if the connection was switched meanwhile, so the loop then waits for
                // another switchConnection.
                paused = true;
            }catch (Exception _ex) {
                _ex.printStackTrace();
                if( running == false ) break;
                if( connection == reading ) paused = true;
            }
        }
    }

    public void switchConnection(TlsRecordSocket newConnection, int stream) {

        if (this.connection != null) {
            try {
                this.connection.close ();
            } catch (Exception _ex) {
                _ex.printStackTrace();
            }
            // While the field is null during the short sleep, a loop that comes round waits on the
            // monitor rather than reading the closed connection.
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
        // Cleared before notify so the loop's re-test under the monitor lets it read; notify needs
        // the monitor held, hence the synchronized block.
        paused = false;
        synchronized (this) {
            this.notify();
        }
    }

}
