package com.elvalio.itelmobiledialer.signalling.socket;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/**
 * The TLS and UDP socket providers' running state, and the end of the TLS preloader on stop.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketProvidersTest {

    @Test
    public void resumeRunsAndStopStops() throws Exception {
        // a resumed preloader connects at once, so the server is there
        StubServer.ensureRunning();
        TlsSocketProvider tls = new TlsSocketProvider(SIPProvider.getInstance());
        tls.resume();
        assertTrue(tls.isRunning());
        tls.stop();
        assertFalse(tls.isRunning());
        UdpSocketProvider udp = new UdpSocketProvider(SIPProvider.getInstance());
        udp.resume();
        assertTrue(udp.isRunning());
        udp.stop();
        assertFalse(udp.isRunning());
    }

    /** stop interrupts the waiting preloader, which ends without opening another connection. */
    @Test
    public void stoppedTlsPreloaderOpensNoConnection() throws Exception {
        TlsSocketProvider tls = new TlsSocketProvider(SIPProvider.getInstance());
        Thread.sleep(200);
        SIPProvider.currentServerAddress = null;
        tls.stop();
        Thread.sleep(500);
        // a connection would first note the server's address
        assertNull(SIPProvider.currentServerAddress);
    }
}
