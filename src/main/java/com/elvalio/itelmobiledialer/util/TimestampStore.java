package com.elvalio.itelmobiledialer.util;

/**
 * The video packetizer's start time, kept so that a resumed stream continues its RTP timestamps.
 */
public class TimestampStore {
    public static volatile boolean resume;
    public static volatile long savedTimestamp = -1;
}
