package com.elvalio.itelmobiledialer.video.stream.packetizer;

import com.elvalio.itelmobiledialer.util.TimestampStore;
import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame;

import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

public abstract class Packetizer implements Runnable {

	protected volatile boolean running;
	private Thread thread;

	protected RtpSocket rtpSocket;
	protected int rtpHeaderLength = 12;
	protected int maxPacketSize = 1100;
	protected long startTimestamp;
	protected byte[] packetBuffer;
	protected BlockingQueue<EncodedFrame> frameQueue;

	public Packetizer(BlockingQueue<EncodedFrame> framesQueue) throws SocketException {
		frameQueue = framesQueue;
		rtpSocket = new RtpSocket();
		// Same array as the socket buffer, so a payload written at rtpHeaderLength goes out behind
		// the header.
		packetBuffer = rtpSocket.getBuffer();
	}

	public void start() {
		// Set here, not in run, so a stop that comes before run begins is kept.
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	public void stop() {
		// Kept so a resumed run can continue the same timestamp base.
		TimestampStore.savedTimestamp = startTimestamp;
		running = false;
		// ends a take() that waits for a frame
		if (thread != null)
			thread.interrupt();
		rtpSocket.close();
	}

}
