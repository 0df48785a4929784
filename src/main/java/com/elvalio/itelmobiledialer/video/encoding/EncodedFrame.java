package com.elvalio.itelmobiledialer.video.encoding;

/**
 * One encoded H.264 NAL unit, as the encoder queues it for the packetizer.
 */
public class EncodedFrame {
    public byte[] data;
    public long timestamp;
    public boolean keyFrame;
    public boolean marked;

    public EncodedFrame(byte[] data, long timestamp, boolean keyFrame, boolean marked) {
        this.data = data;
        this.timestamp = timestamp;
        this.keyFrame = keyFrame;
        this.marked = marked;
    }
}
