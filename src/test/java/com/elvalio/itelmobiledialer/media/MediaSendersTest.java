/*
 * Sends media through the dummy-data senders and the receive threads, either to the server at
 * localhost:5062 or to one-off peers. It then polls the playback queue of the provider's media
 * handler for what comes back. A received packet carries a 12-byte header before the payload,
 * which is why payloads are read from offset 12.
 */
package com.elvalio.itelmobiledialer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.elvalio.itelmobiledialer.FakeHttpsConnection;
import com.elvalio.itelmobiledialer.media.dns.MediaDummyDataSender;
import com.elvalio.itelmobiledialer.media.dns.TcpDummyDataSender;
import com.elvalio.itelmobiledialer.media.dns.UdpDummyDataSender;
import com.elvalio.itelmobiledialer.media.receiver.PtlsReceiverThread;
import com.elvalio.itelmobiledialer.media.receiver.SdnsReceiverThread;
import com.elvalio.itelmobiledialer.media.receiver.TcpReceiverThread;
import com.elvalio.itelmobiledialer.media.receiver.TlsReceiverThread;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.receiver.ReceiveThreadsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.net.tls2.SslClientSocket;
import app.net.tls2.TlsSocket;
import stub.StubServer;

/**
 * The TLS dummy-data senders: each connects to the media server, starts its receive thread and
 * sends a frame, and the echoed frame reaches the provider's PacketHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaSendersTest {
    private SIPProvider provider;

    @Before
    public void setUp() throws Exception {
        StubServer.ensureRunning();
        provider = SIPProvider.getInstance();
        // The address list is static and shared. Clearing it leaves only the media server, so
        // addresses added by an earlier test are not tried.
        SIPProvider.incomingMediaSocketAddresses.clear();
        SIPProvider.incomingMediaSocketAddresses.add(new InetSocketAddress("localhost", 5062));
    }

    @Test
    public void tlsRecordSenderEchoesThroughRtmpReceiver() throws Exception {
        new UdpDummyDataSender(provider).start(7);
        byte[] packet = provider.mediaHandler.playbackQueue.poll(10, TimeUnit.SECONDS);
        assertNotNull(packet);
        // header plus five random ints as decimal text; the padding is gone
        String payload = new String(packet, 12, packet.length - 12);
        // Removing every digit leaves nothing only when the payload is made of digits alone.
        assertEquals("", payload.replaceAll("[0-9]", ""));
    }

    /** A pending media reset is ended by the receive thread before it reads. */
    @Test
    public void pseudoTlsSenderEchoesThroughTlsReceiverAfterReset() throws Exception {
        provider.mediaResetPending = true;
        new MediaDummyDataSender(provider).start(7);
        byte[] packet = provider.mediaHandler.playbackQueue.poll(10, TimeUnit.SECONDS);
        assertNotNull(packet);
        assertFalse(provider.mediaResetPending);
        assertEquals("", new String(packet, 12, packet.length - 12).replaceAll("[0-9]", ""));
    }

    /** An address that refuses connections is tried three times and left; the next still works. */
    @Test(timeout = 60000)
    public void sendersGoOnPastARefusingAddress() throws Exception {
        // Binding to port 0 and closing again gives a local port with no listener, so connections
        // to it are refused.
        ServerSocket refusing = new ServerSocket(0);
        refusing.close();
        // Put at index 0 so that every sender tries the refusing address first.
        SIPProvider.incomingMediaSocketAddresses.add(0, new InetSocketAddress("localhost", refusing.getLocalPort()));
        new UdpDummyDataSender(provider).start(7);
        assertNotNull(provider.mediaHandler.playbackQueue.poll(10, TimeUnit.SECONDS));
        // Each poll takes one packet, so each sender must get its own echo through past the
        // refused address.
        new TcpDummyDataSender(provider).start(7);
        assertNotNull(provider.mediaHandler.playbackQueue.poll(10, TimeUnit.SECONDS));
        new MediaDummyDataSender(provider).start(7);
        assertNotNull(provider.mediaHandler.playbackQueue.poll(10, TimeUnit.SECONDS));
    }

    /** The two length bytes may come in separate reads: header, length 9, framing, "voice". */
    @Test
    public void receiversTakeALengthSplitOverTwoReads() throws Exception {
        // first is twelve zero header bytes plus a zero high length byte. rest starts with the low
        // byte 9, so the length is 0x0009, covering the four zero bytes and the five of "voice".
        byte[] first = new byte[12 + 1], rest = ReceiveThreadsTest.join(new byte[]{9, 0, 0, 0, 0}, "voice".getBytes());
        TcpReceiverThread tcp = new TcpReceiverThread(provider, MediaContext.getInstance(provider), provider.mediaHandler, null);
        tcp.start();
        // The peer writes first and rest 100 ms apart, so the reader meets the length split across
        // two reads.
        tcp.switchSocket(ReceiveThreadsTest.plainPeer(first, rest), 0);
        assertEquals("voice", new String(provider.mediaHandler.playbackQueue.poll(10, TimeUnit.SECONDS), 12, 5));
        SslClientSocket connection = new SslClientSocket();
        // The same two chunks are sent over TLS and read by the TLS receive thread.
        connection.connect(ReceiveThreadsTest.tlsPeer(first, rest), 2000);
        TlsReceiverThread tls = new TlsReceiverThread(provider, MediaContext.getInstance(provider), provider.mediaHandler, null);
        tls.start();
        tls.switchSocket(connection, 0);
        assertEquals("voice", new String(provider.mediaHandler.playbackQueue.poll(10, TimeUnit.SECONDS), 12, 5));
    }

    @Test
    public void ptlsReceiverReadsEchoedRecords() throws Exception {
        TlsSocket socket = new TlsSocket();
        // Connects straight to the media server, which sends the frame written below back to the
        // receiver.
        socket.connect(new InetSocketAddress("localhost", 5062), 2000, "test");
        PtlsReceiverThread receiver = new PtlsReceiverThread(provider, MediaContext.getInstance(provider), provider.mediaHandler, null);
        receiver.start();
        receiver.switchConnection(socket, 0);
        socket.writeFrame("voice".getBytes(), 0, 5, 7, 3);
        byte[] packet = provider.mediaHandler.playbackQueue.poll(10, TimeUnit.SECONDS);
        // Everything after the header is the five bytes of "voice".
        assertEquals("voice", new String(packet, 12, packet.length - 12));
    }

    /**
     * One HTTPS response is one packet: the Base64 text of its "data" fields, decoded. A
     * connection switched in while one is read is read next.
     */
    @Test
    public void sdnsReceiverDecodesTheResponseBody() throws Exception {
        // The data value is a JSON string that holds quoted Base64, so the inner escaped quotes
        // surround the text to decode.
        final String body = "{\"Answer\": [{\"data\": \"\\\"dm9pY2U=\\\"\"}]}";
        SdnsReceiverThread receiver = new SdnsReceiverThread(provider, MediaContext.getInstance(provider), provider.mediaHandler);
        receiver.start();
        // reading opens once the receiver is inside the first connection's getInputStream, and
        // release lets that call return.
        final CountDownLatch reading = new CountDownLatch(1), release = new CountDownLatch(1);
        receiver.switchConnection(new FakeHttpsConnection(body) {
            public InputStream getInputStream() {
                reading.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return super.getInputStream();
            }
        });
        reading.await();
        // Switched in while the receiver is blocked on the first read. The two polls below expect
        // one packet from each connection.
        receiver.switchConnection(new FakeHttpsConnection(body));
        release.countDown();
        assertEquals("voice", new String(provider.mediaHandler.playbackQueue.poll(10, TimeUnit.SECONDS)));
        assertEquals("voice", new String(provider.mediaHandler.playbackQueue.poll(10, TimeUnit.SECONDS)));
    }
}
