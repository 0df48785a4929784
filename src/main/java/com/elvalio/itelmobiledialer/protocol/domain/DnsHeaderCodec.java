package com.elvalio.itelmobiledialer.protocol.domain;

/**
 * Payloads behind a 12-byte DNS header: a two-byte big-endian length follows the header, then
 * the payload, XORed with the login key when there is one.
 */
public class DnsHeaderCodec {
    static final int DNS_HEADER_LENGTH = 12;

    /** The payload, or null when the length does not fit the packet. */
    public static byte[] decode(byte[] packet, String key) {
        if (packet.length < DNS_HEADER_LENGTH + 2)
            return null;
        int length = (packet[DNS_HEADER_LENGTH] & 0xFF) << 8 | (packet[DNS_HEADER_LENGTH + 1] & 0xFF);
        if (DNS_HEADER_LENGTH + 2 + length > packet.length)
            return null;
        byte[] payload = new byte[length];
        System.arraycopy(packet, DNS_HEADER_LENGTH + 2, payload, 0, length);
        return xor(payload, key);
    }

    static byte[] xor(byte[] data, String key) {
        if (key != null && !key.isEmpty()) {
            byte[] k = key.getBytes();
            for (int i = 0; i < data.length; i++)
                data[i] ^= k[i % k.length];
        }
        return data;
    }
}
