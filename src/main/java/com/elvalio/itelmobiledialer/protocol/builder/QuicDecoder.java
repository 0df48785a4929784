package com.elvalio.itelmobiledialer.protocol.builder;

/**
 * Unwraps datagrams sent as QUIC short-header packets: a flags byte with the fixed bit 0x40, the
 * destination connection id and a 4-byte packet number come before the payload. Datagrams
 * without the fixed bit are left as they are.
 */
public class QuicDecoder {
    private int headerLength;

    public void init() {
        // flags byte, 8-byte connection id, 4-byte packet number
        headerLength = 1 + 8 + 4;
    }

    /** Moves the payload to offset in place and returns its length. */
    public int decode(byte[] data, int offset, int length) {
        if (length <= headerLength || (data[offset] & 0x40) == 0)
            return length;
        System.arraycopy(data, offset + headerLength, data, offset, length - headerLength);
        return length - headerLength;
    }
}
