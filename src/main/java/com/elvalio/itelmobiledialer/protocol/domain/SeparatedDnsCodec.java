package com.elvalio.itelmobiledialer.protocol.domain;

import java.util.Base64;

/**
 * Payloads carried in a DNS answer as Base64 text between two separators, XORed with the login
 * key when there is one.
 */
public class SeparatedDnsCodec {

    /** The payload, or null when the packet holds no complete separated field. */
    public static byte[] decode(byte[] packet, String separator, String key) {
        String text = new String(packet, java.nio.charset.StandardCharsets.ISO_8859_1);
        int start = text.indexOf(separator);
        int end = start < 0 ? -1 : text.indexOf(separator, start + separator.length());
        if (end < 0)
            return null;
        try {
            return DnsHeaderCodec.xor(Base64.getDecoder().decode(text.substring(start + separator.length(), end)), key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
