package com.elvalio.itelmobiledialer.util;

import java.util.Base64;

/**
 * Base64 payload encoding, in place: each call rewrites arr from offset and returns the new
 * length, so arr must have room for the encoded form (a third more).
 */
public class ArrayEncoder {

    public static int encode(byte[] arr, int offset, int length) {
        byte[] encoded = Base64.getEncoder().encode(java.util.Arrays.copyOfRange(arr, offset, offset + length));
        System.arraycopy(encoded, 0, arr, offset, encoded.length);
        return encoded.length;
    }

    public static int decode(byte[] arr, int offset, int length) {
        byte[] decoded = Base64.getMimeDecoder().decode(java.util.Arrays.copyOfRange(arr, offset, offset + length));
        System.arraycopy(decoded, 0, arr, offset, decoded.length);
        return decoded.length;
    }
}
