package app.net.tls2;

import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * TLS record connection; the alias only names it in logs.
 */
public class TlsSocket extends TlsRecordSocket {
    public void connect(InetSocketAddress address, int timeout, String alias) throws SocketException {
        connect(address, timeout);
    }

    public void setNoDelay(boolean on) throws SocketException {
        setTcpNoDelay(on);
    }
}
