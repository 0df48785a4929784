package com.elvalio.itelmobiledialer.protocol.builder;

import com.elvalio.itelmobiledialer.util.ArrayEncoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads length-prefixed frames; readEncoded ("505") also Base64-decodes the frame in place.
 */
public class PacketEncoder {

    public int readFrame(InputStream in, byte[] buffer) throws IOException {
        return FrameReader.readFrame(in, buffer);
    }

    public int readEncoded(InputStream in, byte[] buffer) throws IOException {
        return ArrayEncoder.decode(buffer, 0, readFrame(in, buffer));
    }
}
