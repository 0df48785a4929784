/*
 * Starts each kind of signalling receive thread on a socket, datagram socket, TLS connection or
 * HTTPS connection fed with hand-built bytes. It then waits for the status string that SIPProvider
 * broadcasts. The helpers build the wrappings: wrapped XORs a message with five random header
 * bytes, framed adds a two-byte length, mqtt adds an MQTT header, and serveOnce plays a peer on
 * its own thread. A receiver on the local broadcast manager queues every status. The reset after
 * each test puts the static modes back and drops the manager.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.FakeHttpsConnection;
import com.elvalio.itelmobiledialer.LocalBroadcasts;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.socket.TcpSocketProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import app.net.tls2.PseudoTlsSocket;
import app.net.tls2.TlsSocket;
import stub.StubServer;

/**
 * Each receive thread, given its socket, hands what it reads to the SIPProvider, whose handling
 * of a registration reply reaches the screen as the status broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveThreadsTest {
    /**
     * The status broadcast turns the 200 reply into "Registered" and the 403 reply into "Invalid
     * login", as the assertions expect.
     */
    private static final String OK = "SIP/2.0 200 OK\r\n\r\n", FORBIDDEN = "SIP/2.0 403 Forbidden\r\n\r\n";
    /**
     * Filled on the main thread by the broadcast receiver and drained by awaitStatus, one status
     * per reply.
     */
    private final LinkedBlockingQueue<String> statuses = new LinkedBlockingQueue<String>();
    private SIPProvider provider;

    @Before
    public void listen() {
        provider = SIPProvider.getInstance();
        // Registered anew for each test, on the manager of the current application; the reset
        // after the test drops it.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("com.elvalio.itelmobiledialer.message.update_display_status"));
            }
        }, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
    }

    @After
    public void reset() throws Exception {
        // Puts back the static modes the tests change, so one test's transport choice does not
        // reach the next.
        DialerService.dialerMode = 0;
        SIPProvider.dnsHeaderMode = false;
        SignallingSolution.setCurrent(2);
        LocalBroadcasts.reset();
    }

    private String awaitStatus() throws InterruptedException {
        // Runs up to 100 rounds of 50 ms, about five seconds. Idling the main looper delivers the
        // broadcasts posted by the receive threads.
        for (int i = 0; i < 100 && statuses.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A poll with no wait gives null when nothing came in time, and the caller's assertion
        // then fails.
        return statuses.poll(0, TimeUnit.SECONDS);
    }

    /** The message behind header-length random bytes that it is XORed with. */
    private static byte[] wrapped(String message) {
        byte[] data = new byte[5 + message.length()];
        new Random().nextBytes(data);
        System.arraycopy(message.getBytes(), 0, data, 5, message.length());
        for (int i = 5; i < data.length; i++)
            data[i] ^= data[i % 5];
        return data;
    }

    /** A two-byte big-endian length, then data. */
    private static byte[] framed(byte[] data) {
        byte[] frame = new byte[2 + data.length];
        // The length is big-endian: a 300-byte body gives 0x01 then 0x2C.
        frame[0] = (byte) (data.length >> 8);
        frame[1] = (byte) data.length;
        System.arraycopy(data, 0, frame, 2, data.length);
        return frame;
    }

    public static byte[] join(byte[] head, byte[] tail) {
        byte[] both = new byte[head.length + tail.length];
        System.arraycopy(head, 0, both, 0, head.length);
        System.arraycopy(tail, 0, both, head.length, tail.length);
        return both;
    }

    /** Accepts one connection, writes the chunks on it a moment apart and closes it, from another thread. */
    private static void serveOnce(final ServerSocket server, final byte[]... chunks) {
        // The 100 ms pause between chunks makes them usually arrive in separate reads. Closing the
        // socket after the last chunk ends the stream.
        new Thread(() -> {
            try (Socket peer = server.accept()) {
                OutputStream out = peer.getOutputStream();
                for (byte[] chunk : chunks) {
                    out.write(chunk);
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    public static Socket plainPeer(byte[]... chunks) throws Exception {
        ServerSocket server = new ServerSocket(0);
        serveOnce(server, chunks);
        // The server accepts on its own thread, so this connect returns the client end while the
        // chunks are being written.
        return new Socket("localhost", server.getLocalPort());
    }

    /** A TLS server with the stand-in's key, on a free port. */
    public static InetSocketAddress tlsPeer(byte[]... chunks) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The key store file is named by the stub.keyStore system property and opened with the
        // password given here.
        try (InputStream in = new FileInputStream(System.getProperty("stub.keyStore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        // Port 0 picks a free port, which is read back below for the address.
        ServerSocket server = context.getServerSocketFactory().createServerSocket(0);
        serveOnce(server, chunks);
        return new InetSocketAddress("localhost", server.getLocalPort());
    }

    private static void sendDatagram(byte[] data, DatagramSocket to) throws Exception {
        try (DatagramSocket from = new DatagramSocket()) {
            from.send(new DatagramPacket(data, data.length, new InetSocketAddress("localhost", to.getLocalPort())));
        }
    }

    /** MQTT: fixed header, remaining length as one 7-bit byte, then the message. */
    private static byte[] mqtt(String message) {
        // A single length byte holds at most 127. OK gives 5 + 18 = 23 and FORBIDDEN gives 5 + 25
        // = 30.
        return join(new byte[]{0x30, (byte) (5 + message.length())}, wrapped(message));
    }

    /** With keepOpen, or MQTT's handler, a thread reads on after a frame; only a failure closes. */
    @Test
    public void tcpThreadsStripTheHeaderOrPassTheMessageOn() throws Exception {
        // This listener ignores close and loss reports, since this test only watches statuses.
        SocketListener listener = (socket, alias) -> { };
        new SIPRecvThreadTCP(provider, "tcp", plainPeer(join(framed(wrapped(OK)), framed(wrapped(FORBIDDEN)))), listener, true).start();
        assertEquals("Registered", awaitStatus());
        assertEquals("Invalid login", awaitStatus());
        provider.signalingExtension = "504";
        new SIPRecvThreadFramed(provider, "framed", plainPeer(join(framed(wrapped(FORBIDDEN)), framed(wrapped(OK)))), listener, true).start();
        assertEquals("Invalid login", awaitStatus());
        assertEquals("Registered", awaitStatus());
        new MqttRecvThread(provider, "mqtt", plainPeer(join(mqtt(OK), mqtt(FORBIDDEN))), listener, false).start();
        assertEquals("Registered", awaitStatus());
        assertEquals("Invalid login", awaitStatus());
        // The failed read on the old socket does not end the thread, which reads the new one.
        // There the header is read and dropped; the message itself is not XORed.
        ServerSocket silent = new ServerSocket(0);
        // The silent server never accepts and nothing is ever written, so no message comes from
        // this first socket.
        TcpRecvThread plain = new TcpRecvThread(provider, "plain", new Socket("localhost", silent.getLocalPort()));
        plain.start();
        Thread.sleep(100);
        // Five zero bytes stand for the dropped header, followed by the plain reply with its
        // two-byte length.
        plain.changeSocket(plainPeer(join(new byte[5], framed(FORBIDDEN.getBytes()))), "test");
        assertEquals("Invalid login", awaitStatus());
        silent.close();
    }

    /** At end of stream the framed thread parks and reports the socket, instead of spinning. */
    @Test
    public void framedThreadReportsTheEndOfStream() throws Exception {
        provider.signalingExtension = "";
        LinkedBlockingQueue<String> closed = new LinkedBlockingQueue<String>();
        // a zero header leaves the message as it is; Base64 is the TCP payload encoding
        byte[] payload = Base64.getEncoder().encode(join(new byte[5], OK.getBytes()));
        // The listener records the alias each report carries. The thread reports under "finally",
        // not the alias it was started with.
        new SIPRecvThreadFramed(provider, "framed", plainPeer(join(new byte[5], framed(payload))), (socket, alias) -> closed.add(alias), true).start();
        assertEquals("Registered", awaitStatus());
        // Waits up to five seconds for the report that follows the peer closing.
        assertEquals("finally", closed.poll(5, TimeUnit.SECONDS));
    }

    /** While the send sequence stays, each send's new socket is still handed to the receive thread. */
    @Test
    public void tcpProviderReadsEveryReplyWhileTheSequenceStays() throws Exception {
        StubServer.ensureRunning();
        provider.enableSocialBypass = 0;
        TcpSocketProvider tcp = new TcpSocketProvider(provider);
        for (int i = 0; i < 2; i++) {
            // The same REGISTER with a wrong password is sent twice through one TcpSocketProvider,
            // and each send must bring its own "Invalid login".
            tcp.send(new ByteArray(2000).append("REGISTER sip:1001 SIP/2.0\r\n").append("P=wrong\r\n\r\n"));
            assertEquals("Invalid login", awaitStatus());
        }
        tcp.stop();
    }

    @Test
    public void tlsThreadsReadOneMessageARead() throws Exception {
        StubServer.ensureRunning();
        PseudoTlsSocket pseudo = new PseudoTlsSocket();
        // Connects to a one-off TLS peer with the same key, which sends one wrapped OK.
        pseudo.connect(tlsPeer(framed(wrapped(OK))), 2000);
        new TlsRecvThread(provider, "ptls", pseudo).start();
        assertEquals("Registered", awaitStatus());
        PseudoTlsSocket signup = new PseudoTlsSocket();
        // This peer sends the reply unwrapped.
        signup.connect(tlsPeer(framed(FORBIDDEN.getBytes())), 2000);
        AutoSignupTlsRecvThread signupThread = new AutoSignupTlsRecvThread(provider, "signup", signup);
        signupThread.start();
        assertEquals("Invalid login", awaitStatus());
        // the peer has closed: the dead connection is replaced by one to the signalling server
        for (int i = 0; i < 100 && (provider.tlsSocket == null || !provider.tlsSocket.isConnected()); i++)
            Thread.sleep(50);
        assertTrue(provider.tlsSocket.isConnected());
        signupThread.shutdown();
        TlsSocket tls = new TlsSocket();
        tls.connect(tlsPeer(framed(wrapped(OK))), 2000, "test");
        new SIPRecvThreadPTLS(provider, "tls", tls).start();
        assertEquals("Registered", awaitStatus());
        TlsSocket record = new TlsSocket();
        record.connect(tlsPeer(framed(wrapped(FORBIDDEN))), 2000, "test");
        new SIPRecvThreadSSL(provider, "ssl", record).start();
        assertEquals("Invalid login", awaitStatus());
    }

    @Test
    public void udpThreadsUnwrapDnsQuicAndBase64() throws Exception {
        String key = "k3y";
        byte[] xored = OK.getBytes();
        // Byte i of the reply is XORed with key byte i % 3, so the reply's third byte uses "y".
        for (int i = 0; i < xored.length; i++)
            xored[i] ^= key.getBytes()[i % key.length()];
        // The Base64 text of the XORed reply sits between "###" separators after the leading
        // "dns".
        byte[] separated = ("dns###" + Base64.getEncoder().encodeToString(xored) + "###").getBytes();

        // Stays at 106 for the rest of this test; the reset afterwards puts it back to 0.
        DialerService.dialerMode = 106;
        DatagramSocket dns = new DatagramSocket();
        new UdpRecvThread(provider, "dns", dns, key).start();
        sendDatagram(separated, dns);
        assertEquals("Registered", awaitStatus());

        SIPProvider.dnsHeaderMode = true;
        DatagramSocket header = new DatagramSocket();
        new UdpRecvThread(provider, "dnsheader", header, key).start();
        // Twelve zero header bytes come first, then the XORed reply with a two-byte length, read
        // in header mode.
        sendDatagram(join(new byte[12], framed(xored)), header);
        assertEquals("Registered", awaitStatus());

        DatagramSocket stun = new DatagramSocket();
        StunDnsRecvThread stunThread = new StunDnsRecvThread(provider, stun, key);
        stunThread.start();
        sendDatagram(separated, stun);
        assertEquals("Registered", awaitStatus());

        DatagramSocket quic = new DatagramSocket();
        new SIPRecvThreadUDP(provider, "quic", quic).start();
        byte[] quicHeader = new byte[13];
        quicHeader[0] = 0x40;
        // Thirteen header bytes, the first 0x40 and the rest zero, go in front of the plain reply.
        sendDatagram(join(quicHeader, FORBIDDEN.getBytes()), quic);
        assertEquals("Invalid login", awaitStatus());

        DatagramSocket base64 = new DatagramSocket();
        new UdpRecvThread2(provider, "base64", base64).start();
        // The datagram carries only the Base64 text of the reply.
        sendDatagram(Base64.getEncoder().encode(FORBIDDEN.getBytes()), base64);
        assertEquals("Invalid login", awaitStatus());
    }

    @Test
    public void dnsOverHttpsJoinsTheAnswerData() throws Exception {
        String data = Base64.getEncoder().encodeToString(wrapped(OK));
        // The Base64 text is split after ten characters across two Answer entries. The first piece
        // is wrapped in escaped quotes and the second is not, so the thread has to strip the
        // quotes and join the pieces in order.
        final String json = "{\"Answer\":[{\"data\":\"\\\"" + data.substring(0, 10) + "\\\"\"},{\"data\":\"" + data.substring(10) + "\"}]}";
        SIPRecvThreadDNS thread = new SIPRecvThreadDNS(provider, "doh");
        thread.start();
        // the thread waits once, unlooped, so the connection is handed over after it waits
        while (thread.getState() != Thread.State.WAITING)
            Thread.sleep(5);
        thread.setConnection(new FakeHttpsConnection(json));
        assertEquals("Registered", awaitStatus());
    }

    /** In TCP-TCP mode the extra threads ping the server; the stand-in refuses a ping. */
    @Test
    public void tcpTcpThreadsPingAndReadTheReply() throws Exception {
        StubServer.ensureRunning();
        // Solution 4 is set before the provider is built, and the reset after the test sets 2
        // again.
        SignallingSolution.setCurrent(4);
        new TcpSocketProvider(provider);
        // Constructing the provider is the only step. The refused ping comes back as "Invalid
        // login".
        assertEquals("Invalid login", awaitStatus());
    }
}
