package app.net.tls2;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * TLS record connection for auto-signup signalling and media; it can tell when its connection
 * has died.
 */
public class PseudoTlsSocket extends TlsRecordSocket {

    public void connectWithOption(InetSocketAddress address, int timeout, boolean noDelay) throws SocketException {
        connect(address, timeout);
        setTcpNoDelay(noDelay);
    }

    public void writePaddedData(byte[] data, int offset, int length, int mediaType, int padding) throws IOException {
        writeFrame(data, offset, length, mediaType, padding);
    }

    /** True once the connection is closed or was never made. */
    public boolean isSocketDead() {
        return isClosed() || !isConnected() || socket.isInputShutdown();
    }
}
