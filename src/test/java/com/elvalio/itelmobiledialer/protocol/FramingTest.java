/*
 * Calls the codecs and readers directly on hand-built byte arrays and streams, with no thread or
 * socket. Each check sits at the edge of a length or separator rule.
 */
package com.elvalio.itelmobiledialer.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elvalio.itelmobiledialer.protocol.builder.FrameReader;
import com.elvalio.itelmobiledialer.protocol.builder.QuicDecoder;
import com.elvalio.itelmobiledialer.protocol.domain.DnsHeaderCodec;
import com.elvalio.itelmobiledialer.protocol.domain.SeparatedDnsCodec;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.Test;

import java.io.ByteArrayInputStream;

import app.net.tls.NetUtils;

/**
 * The framing rules the receive threads rest on, at their edges.
 */
public class FramingTest {

    @Test
    public void brokenOrForeignPacketsAreRefusedOrLeftAlone() throws Exception {
        // Has an opening separator but no closing one.
        assertNull(SeparatedDnsCodec.decode("a###b".getBytes(), "###", null));
        assertNull(SeparatedDnsCodec.decode("###!!!###".getBytes(), "###", null));
        byte[] dns = new byte[20];
        dns[13] = 7; // 7 bytes claimed, 6 there
        assertNull(DnsHeaderCodec.decode(dns, null));
        QuicDecoder quic = new QuicDecoder();
        quic.init();
        // A packet of 20 zero bytes is not unwrapped: decode returns its whole length, 20.
        assertEquals(20, quic.decode(new byte[20], 0, 20));
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void frameLongerThanTheBufferIsRefused() throws Exception {
        // The length bytes 0x01 0x00 claim 256 bytes, one more than the 255-byte buffer holds.
        FrameReader.readFrame(new ByteArrayInputStream(new byte[]{0x01, 0x00}), new byte[255]);
    }

    @Test
    public void mqttRemainingLengthTakesSeveralBytes() throws Exception {
        byte[] packet = new byte[3 + 200];
        packet[0] = 0x30;
        packet[1] = (byte) 0xC8; // 200 = 0x48 + 1 * 128
        packet[2] = 0x01;
        packet[202] = 9;
        byte[] buffer = new byte[210];
        // 4 is the buffer offset. The payload's last byte, packet index 202, is its 200th byte and
        // lands at 4 + 199 = 203.
        assertEquals(200, NetUtils.readPacket(new ByteArrayInputStream(packet), buffer, 4));
        assertEquals(9, buffer[203]);
    }

    @Test
    public void prependMakesRoomWhenThereIsNone() {
        ByteArray data = new ByteArray(4).append("body");
        ByteArray head = new ByteArray(2).append("hd");
        data.prepend(head);
        assertEquals("hdbody", data.toString());
        // Two free bytes now sit below the content, exactly head's length, so prepend writes into
        // them and leaves offset at 0.
        data.offset = 2;
        data.length = 4;
        data.prepend(head);
        assertEquals(0, data.offset);
        assertEquals("hdbody", data.toString());
    }
}
