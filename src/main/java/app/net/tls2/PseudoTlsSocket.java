package app.net.tls2;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * TLS record connection for auto-signup signalling and media; it can tell when its connection
 * has died.
 */
public class PseudoTlsSocket extends TlsRecordSocket {
    private boolean ended;

    public void connectWithOption(InetSocketAddress address, int timeout, boolean noDelay) throws SocketException {
        connect(address, timeout);
        setTcpNoDelay(noDelay);
    }

    public void writePaddedData(byte[] data, int offset, int length, int mediaType, int padding) throws IOException {
        writeFrame(data, offset, length, mediaType, padding);
    }

    @Override
    public int readData(byte[] buffer) throws IOException {
        try {
            return super.readData(buffer);
        } catch (EOFException e) {
            ended = true;
            throw e;
        }
    }

    /** True once the peer has ended the stream, or the connection is closed or was never made. */
    public boolean isSocketDead() {
        return ended || isClosed() || !isConnected() || socket.isInputShutdown();
    }
}
