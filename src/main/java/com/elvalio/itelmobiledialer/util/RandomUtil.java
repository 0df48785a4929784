package com.elvalio.itelmobiledialer.util;

import java.util.Random;

public class RandomUtil {
    private static final Random random = new Random();

    /** A random int that is never negative, so it can be taken modulo a length. */
    public static int nextInt() {
        return random.nextInt(Integer.MAX_VALUE);
    }
}
