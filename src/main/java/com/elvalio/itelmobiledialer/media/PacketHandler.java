package com.elvalio.itelmobiledialer.media;

import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Stand-in for the audio output device: each received media packet (RTP header and payload) is
 * queued for playback; when the queue is full the packet is dropped.
 */
public class PacketHandler {
    public final BlockingQueue<byte[]> playbackQueue = new ArrayBlockingQueue<byte[]>(100);

    public void handlePacket(DatagramPacket packet) {
        playbackQueue.offer(Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength()));
    }
}
