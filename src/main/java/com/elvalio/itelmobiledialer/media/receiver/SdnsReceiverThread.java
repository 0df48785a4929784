/*
 * Fetches audio over HTTPS on a thread raised to urgent-audio priority. Each HttpsURLConnection
 * given to switchConnection is read once: its whole response body yields at most one packet, after
 * which run disconnects it and clears the field. decodeMediaData cuts the body down, and the
 * result is turned into bytes, decoded by ArrayEncoder and passed to the PacketHandler in a reused
 * DatagramPacket. Between responses the loop waits on its own monitor. disconnect sets paused and
 * disconnects the current connection, and shutdown clears running and interrupts.
 */
package com.elvalio.itelmobiledialer.media.receiver;

import com.elvalio.itelmobiledialer.media.MediaContext;
import com.elvalio.itelmobiledialer.media.PacketHandler;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ArrayEncoder;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;

import javax.net.ssl.HttpsURLConnection;

public class SdnsReceiverThread extends Thread {
    private static int threadCount = 0;
    public volatile boolean paused;    // while set, the receive loop waits until a connection is switched in
    private SIPProvider sipProvider;
    private MediaContext mediaController;
    private PacketHandler packetSink;
    private int packetCount = 0;
    /**
     * Each connection is read once: run clears this field after the response unless
     * switchConnection has already replaced it.
     */
    private HttpsURLConnection connection = null;
    private volatile boolean running;

    public SdnsReceiverThread(SIPProvider provider, MediaContext controller, PacketHandler packetSink) {
        super(new StringBuilder("ReceiverThreadSDNS_").append(++threadCount).toString());
        this.sipProvider = provider;
        this.mediaController = controller;
        this.packetSink = packetSink;
        running = true;
        paused = true;
    }

    public void switchConnection(HttpsURLConnection conn) {
        this.connection = conn;

        paused = false;
        synchronized (this) {
            this.notify();
        }

        packetCount = 0;
    }

    public void disconnect() {
        // Nothing is notified or interrupted here, and errors from disconnect are ignored.
        paused = true;
        try {
            if (connection != null) {
                connection.disconnect();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void run() {
        // setThreadPriority with no thread id applies to the calling thread, so it is set here
        // inside run rather than in the constructor.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        running = true;
        final byte[] receiveBuffer = new byte[1600]; // audio packet
        DatagramPacket netPacket =
                new DatagramPacket(receiveBuffer, receiveBuffer.length);
        ByteArray sipBuf = new ByteArray(1600);
        while (running == true) {
            // The flag is not cleared here, so reset repeats on each pass until it is cleared
            // elsewhere.
            if (sipProvider.mediaResetPending == true) {
                mediaController.reset();
                continue;
            }

            // Waits for the notify from switchConnection. shutdown's interrupt also ends the wait.
            // The test is made again under the monitor, so a switch that came just before is not
            // missed.
            if (paused == true || connection == null) {
                synchronized (this) {
                    try {
                        if (paused == true || connection == null)
                            wait();
                    } catch (Exception _ex) {
                        _ex.printStackTrace();
                    }
                }

                if (sipProvider.mediaResetPending == true) {
                    continue;
                }
            }
            // The connection this pass reads; one switched in meanwhile is kept for the next pass.
            HttpsURLConnection current = connection;
            try {
                InputStream is = null;
                BufferedReader br = null;

                // If opening the stream or reading the body fails, the pass ends without a packet.
                try {
                    is = new BufferedInputStream(current.getInputStream());
                    br = new BufferedReader(new InputStreamReader(is));
                } catch (IOException e) {
                    e.printStackTrace();
                    // A continue here, as in the read catch below, still runs the finally, so the
                    // failed connection is disconnected and cleared as well.
                    continue;
                }

                String tRead = null;
                StringBuilder sb = new StringBuilder();
                try {
                    // Reads to end of stream, giving each line a trailing newline.
                    while ((tRead = br.readLine()) != null) {
                        sb.append(tRead + "\n");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                String msgPayload = sb.toString();
                String payloadStr = decodeMediaData(msgPayload);

                sipBuf.copy(payloadStr.getBytes());
                // ArrayEncoder.decode works on sipBuf.arr, and its return value becomes the length
                // handed on.
                sipBuf.length = ArrayEncoder.decode(sipBuf.arr, 0, sipBuf.length);
                ++packetCount;

                netPacket.setData(sipBuf.arr);
                netPacket.setLength(sipBuf.length);

                packetSink.handlePacket(netPacket);
            } catch (Exception _ex) {
                _ex.printStackTrace();
            } finally {
                try {
                    if (current != null) {
                        current.disconnect();
                    }
                } catch (Exception _ex) {
                    _ex.printStackTrace();
                }
                // Cleared only if no newer connection arrived during the read, so the next pass
                // then waits for switchConnection.
                if (connection == current)
                    connection = null;
            }
        }
        paused = true;
    }

    public void shutdown() {
        running = false;
        // The interrupt ends a wait on the monitor, and the loop then stops at its next test of
        // running.
        this.interrupt();
    }

    /**
     * Splits the body at each pair of double quotes. From every segment but the last, it takes the
     * text after the marker "data": "\ up to the segment's final character and concatenates the
     * pieces. Example: {"data": "\"ABCD\""} splits into {"data": "\"ABCD\ and }, the marker starts
     * at index 1 so the text starts at 12, and substring(12, 16) yields ABCD.
     */
    private String decodeMediaData(String s) {
        String[] seg = s.split("\\\"\"");
        String temp1 = "";
        for (int i = 0; i < seg.length - 1; i++) {
            temp1 = temp1
                    + seg[i].substring(
                    seg[i].indexOf("\"data\": \"" + "\\\"") + 11,
                    seg[i].length() - 1);
        }
        return temp1;
    }
}
