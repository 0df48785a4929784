/*
 * Checks that a started H264Packetizer takes encoded frames from a shared queue and sends them as
 * RTP datagrams through the socket and endpoint held in SIPProvider's static fields. The test
 * queues two parameter sets, a small IDR NAL and a 3000-byte NAL, then reads six datagrams on a
 * local socket and checks each one's length, sequence number, payload type, marker and timestamp.
 * Once the packetizer is stopped, a later frame must not be sent.
 */
package com.elvalio.itelmobiledialer.video.stream.packetizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Frames queued to a started packetizer go out to the video endpoint as RTP packets.
 */
@RunWith(RobolectricTestRunner.class)
public class H264PacketizerTest {

    /**
     * Builds a NAL unit of the given length whose first byte is the NAL header and whose other
     * bytes count up from 1.
     */
    private static byte[] nal(int header, int length) {
        byte[] data = new byte[length];
        data[0] = (byte) header;
        for (int i = 1; i < length; i++)
            data[i] = (byte) i;
        return data;
    }

    @Test
    public void sendsParameterSetsSingleAndFragmentedNalus() throws Exception {
        DatagramSocket endpoint = new DatagramSocket(new InetSocketAddress("localhost", 0));
        // The timeout makes a missing packet fail the test instead of blocking it.
        endpoint.setSoTimeout(5000);
        SIPProvider.videoSocket = new DatagramSocket();
        SIPProvider.videoEndpoint = new InetSocketAddress("localhost", endpoint.getLocalPort());
        LinkedBlockingQueue<EncodedFrame> frames = new LinkedBlockingQueue<EncodedFrame>();
        H264Packetizer packetizer = new H264Packetizer(frames);
        packetizer.start();
        // Parameter sets arrive with a four-byte start code and time 0; the expected payload
        // lengths of 3 and 2 show the start code removed.
        frames.add(new EncodedFrame(new byte[]{0, 0, 0, 1, 0x67, 1, 2}, 0, false, false));
        frames.add(new EncodedFrame(new byte[]{0, 0, 0, 1, 0x68, 3}, 0, false, false));
        long now = System.currentTimeMillis();
        frames.add(new EncodedFrame(nal(0x65, 100), now + 40, false, false));
        frames.add(new EncodedFrame(nal(0x41, 3000), now + 80, false, false));

        byte[] buffer = new byte[1200];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        // The 3000-byte NAL is split into fragmentation units: indicator 0x5C keeps the NRI bits
        // of 0x41 with type 28, headers 0x81, 0x01 and 0x41 mark start, middle and end, and 1086 +
        // 1086 + 827 = 2999 bytes carry everything after the NAL header.
        int[][] expected = {
                // length, NAL or FU indicator byte, FU header, marker
                {12 + 3, 0x67, 1, 0}, {12 + 2, 0x68, 3, 0}, {12 + 100, 0x65, 1, 1},
                {12 + 2 + 1086, 0x5C, 0x81, 0}, {12 + 2 + 1086, 0x5C, 0x01, 0}, {12 + 2 + 827, 0x5C, 0x41, 1}};
        int[] timestamps = new int[expected.length];
        for (int i = 0; i < expected.length; i++) {
            // receive shrinks the packet's length to the datagram just read, so it is reset before
            // each call.
            packet.setLength(buffer.length);
            endpoint.receive(packet);
            assertEquals("packet " + i, expected[i][0], packet.getLength());
            // Bytes 2 and 3 hold the sequence number, which is expected to count up from 0.
            assertEquals("sequence " + i, i, ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF));
            assertEquals(expected[i][1], buffer[12] & 0xFF);
            assertEquals(expected[i][2], buffer[13] & 0xFF);
            assertEquals(expected[i][3], (buffer[1] & 0x80) >> 7);
            assertEquals(99, buffer[1] & 0x7F);
            timestamps[i] = (buffer[4] & 0xFF) << 24 | (buffer[5] & 0xFF) << 16 | (buffer[6] & 0xFF) << 8 | (buffer[7] & 0xFF);
        }
        // parameter sets take the IDR frame's time; 40 ms later is 3600 on the 90 kHz clock
        assertEquals(timestamps[2], timestamps[0]);
        assertEquals(3600, timestamps[5] - timestamps[2]);
        // a stopped packetizer no longer takes frames, so a later one is not sent
        packetizer.stop();
        // Gives the packetizer's thread time to end before the next frame is queued.
        Thread.sleep(100);
        frames.add(new EncodedFrame(nal(0x41, 10), now + 120, false, false));
        endpoint.setSoTimeout(500);
        try {
            endpoint.receive(packet);
            fail("sent after stop");
        } catch (SocketTimeoutException quiet) {
        }
    }
}
