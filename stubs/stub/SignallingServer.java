package stub;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the signalling and media servers, which cannot be had. On this machine it answers
 * registrations over UDP, TCP and TLS on one port (TLS is told apart by its first byte) and echoes
 * media frames on the port two above. Registrations are checked against the user:password pairs
 * it is started with; a good one is answered "SIP/2.0 200 OK" with a "Media: host:port" line, a
 * bad one "SIP/2.0 403 Forbidden".
 *
 * Frames are as the dialer reads them: over TCP and TLS, headerLength random bytes, a two-byte
 * length and the message, which starts with headerLength random bytes that the rest is XORed
 * with; over TCP both directions are Base64 encoded. A UDP datagram is the bare message. A media
 * frame is a 12-byte RTP header, a two-byte length of the rest, then the rest.
 *
 * Run: java -Djavax.net.ssl.keyStore=STORE -Djavax.net.ssl.keyStorePassword=PASS
 *      stubs/stub/SignallingServer.java HOST PORT HEADER_LENGTH USER:PASSWORD...
 */
public class SignallingServer {
    static final int RTP_HEADER_LENGTH = 12;
    private final String host;
    private final int port, headerLength;
    private final Map<String, String> users = new HashMap<String, String>();
    private final Random random = new Random();
    private ServerSocket signalling, media;
    private DatagramSocket udp;

    public SignallingServer(String host, int port, int headerLength, String... credentials) {
        this.host = host;
        this.port = port;
        this.headerLength = headerLength;
        for (String pair : credentials)
            users.put(pair.substring(0, pair.indexOf(':')), pair.substring(pair.indexOf(':') + 1));
    }

    public static void main(String[] args) throws IOException {
        String[] credentials = new String[args.length - 3];
        System.arraycopy(args, 3, credentials, 0, credentials.length);
        new SignallingServer(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]), credentials).start();
        System.out.println("listening on " + args[0] + ":" + args[1] + ", media on port " + (Integer.parseInt(args[1]) + 2));
    }

    public void start() throws IOException {
        InetAddress address = InetAddress.getByName(host);
        signalling = new ServerSocket(port, 50, address);
        media = new ServerSocket(port + 2, 50, address);
        udp = new DatagramSocket(new InetSocketAddress(address, port));
        background(new Runnable() {
            public void run() {
                acceptLoop(signalling, false);
            }
        });
        background(new Runnable() {
            public void run() {
                acceptLoop(media, true);
            }
        });
        background(new Runnable() {
            public void run() {
                byte[] buffer = new byte[2000];
                while (!udp.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        udp.receive(packet);
                        byte[] reply = answer(new String(buffer, 0, packet.getLength())).getBytes();
                        udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    } catch (IOException e) {
                        // a bad datagram
                    }
                }
            }
        });
    }

    private static void background(Runnable task) {
        new Thread(task, "SignallingServer").start();
    }

    private void acceptLoop(ServerSocket server, final boolean echo) {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                background(new Runnable() {
                    public void run() {
                        serve(socket, echo);
                    }
                });
            } catch (IOException e) {
                // a failed accept
            }
        }
    }

    /** A first byte of 0x16 starts a TLS handshake; the connection is then served over TLS. */
    private void serve(Socket socket, boolean echo) {
        try {
            InputStream in = socket.getInputStream();
            int first = in.read();
            boolean tls = first == 0x16;
            if (tls) {
                socket = SSLContext.getDefault().getSocketFactory()
                        .createSocket(socket, new ByteArrayInputStream(new byte[]{(byte) first}), true);
                in = socket.getInputStream();
            } else {
                in = new java.io.SequenceInputStream(new ByteArrayInputStream(new byte[]{(byte) first}), in);
            }
            DataInputStream data = new DataInputStream(in);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] header = new byte[echo ? RTP_HEADER_LENGTH : headerLength];
                data.readFully(header);
                byte[] body = new byte[data.readUnsignedShort()];
                data.readFully(body);
                if (echo) {
                    out.write(header);
                    out.writeShort(body.length);
                    out.write(body);
                } else {
                    String message = new String(tls ? body : Base64.getMimeDecoder().decode(body));
                    byte[] reply = wrap(answer(message).getBytes());
                    if (!tls)
                        reply = Base64.getEncoder().encode(reply);
                    byte[] frameHeader = new byte[headerLength];
                    random.nextBytes(frameHeader);
                    out.write(frameHeader);
                    out.writeShort(reply.length);
                    out.write(reply);
                }
                out.flush();
            }
        } catch (IOException | java.security.GeneralSecurityException e) {
            // the dialer closed the connection
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** headerLength random bytes, then the message XORed with them. */
    private byte[] wrap(byte[] message) {
        byte[] wrapped = new byte[headerLength + message.length];
        random.nextBytes(wrapped);
        System.arraycopy(message, 0, wrapped, headerLength, message.length);
        for (int i = headerLength; headerLength > 0 && i < wrapped.length; i++)
            wrapped[i] ^= wrapped[i % headerLength];
        return wrapped;
    }

    /** The reply to a "REGISTER sip:USER SIP/2.0" message with a "P=PASSWORD" line. */
    String answer(String message) {
        String[] lines = message.split("\r\n");
        String user = lines[0].replaceFirst("^REGISTER sip:(.*) SIP/2.0$", "$1");
        boolean known = users.containsKey(user) && lines.length > 1 && lines[1].equals("P=" + users.get(user));
        if (!known)
            return "SIP/2.0 403 Forbidden\r\n\r\n";
        return "SIP/2.0 200 OK\r\nMedia: " + host + ":" + (port + 2) + "\r\n\r\n";
    }
}
