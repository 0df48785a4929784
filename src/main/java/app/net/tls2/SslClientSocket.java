package app.net.tls2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A TLS client connection over the platform's default TLS context, read and written as a plain
 * byte stream.
 */
public class SslClientSocket {
    protected SSLSocket socket;
    protected InputStream in;
    protected OutputStream out;
    private boolean handshakeDone;

    /** Connects and completes the handshake; any failure comes back as a SocketException. */
    public void connect(InetSocketAddress address, int timeout) throws SocketException {
        Socket plain = new Socket();
        try {
            plain.connect(address, timeout);
            plain.setSoTimeout(timeout);
            socket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(plain, address.getHostString(), address.getPort(), true);
            socket.startHandshake();
            in = socket.getInputStream();
            out = socket.getOutputStream();
            handshakeDone = true;
        } catch (IOException e) {
            try {
                plain.close();
            } catch (IOException ignored) {
            }
            SocketException failure = new SocketException("TLS connect to " + address + " failed: " + e.getMessage());
            failure.initCause(e);
            throw failure;
        }
    }

    public boolean isHandshakeDone() {
        return handshakeDone;
    }

    public void setTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        socket.setTcpNoDelay(on);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        return in.read(buffer, offset, length);
    }

    public void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
        out.flush();
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    /** Before connect, a socket counts as closed. */
    public boolean isClosed() {
        return socket == null || socket.isClosed();
    }

    public void close() throws IOException {
        if (socket != null)
            socket.close();
    }
}
