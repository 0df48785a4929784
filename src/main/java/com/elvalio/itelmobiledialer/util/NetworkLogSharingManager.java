package com.elvalio.itelmobiledialer.util;

/**
 * While network logs are being shared, signalling sends stop.
 */
public class NetworkLogSharingManager {
    static volatile boolean enabled;
    static volatile boolean sharing;

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isSharing() {
        return sharing;
    }
}
