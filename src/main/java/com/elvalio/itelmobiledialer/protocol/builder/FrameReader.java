package com.elvalio.itelmobiledialer.protocol.builder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Extension "504" framing: a two-byte big-endian length, then that many bytes.
 */
public class FrameReader {

    /** Reads one frame into buffer and returns its length. */
    public static int readFrame(InputStream in, byte[] buffer) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int length = data.readUnsignedShort();
        if (length > buffer.length)
            throw new ArrayIndexOutOfBoundsException(length);
        data.readFully(buffer, 0, length);
        return length;
    }
}
