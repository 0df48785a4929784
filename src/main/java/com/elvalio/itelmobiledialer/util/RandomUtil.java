package com.elvalio.itelmobiledialer.util;

import java.util.Random;

public class RandomUtil {
    private static final Random random = new Random();

    /** A random int that is never negative, so it can be taken modulo a length. */
    public static int nextInt() {
        return random.nextInt(Integer.MAX_VALUE);
    }

    /** The first length bytes as hexadecimal, for logging. */
    public static String bytesToString(byte[] data, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(String.format("%02X ", data[i]));
        }
        return text.toString();
    }
}
