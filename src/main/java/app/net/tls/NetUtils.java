package app.net.tls;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * MQTT packet reading: a fixed-header byte, the remaining length (7 bits a byte, low bits first,
 * the top bit set while more follow), then the remaining bytes.
 */
public class NetUtils {

    /** Reads one packet's remaining bytes into buffer at offset and returns their count. */
    public static int readPacket(InputStream in, byte[] buffer, int offset) throws IOException {
        DataInputStream data = new DataInputStream(in);
        data.readUnsignedByte();
        int length = 0;
        for (int shift = 0; ; shift += 7) {
            int b = data.readUnsignedByte();
            length |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0)
                break;
        }
        data.readFully(buffer, offset, length);
        return length;
    }
}
