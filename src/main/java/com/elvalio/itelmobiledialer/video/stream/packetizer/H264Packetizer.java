/*
 * Takes encoded H.264 frames from the shared queue on the packetizer thread and sends each one as
 * RTP. SPS and PPS units are stored rather than sent, and go out just ahead of the next non-key
 * IDR frame. Key frames are sent whole in one packet. Other NAL units go in a single packet when
 * they fit, or are split into FU-A fragments when they do not. RTP timestamps are milliseconds
 * since startTimestamp times 90, a 90 kHz clock; TimestampStore holds startTimestamp so that a
 * resumed run keeps the same timeline.
 */
package com.elvalio.itelmobiledialer.video.stream.packetizer;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.TimestampStore;
import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame;

import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

public class H264Packetizer extends Packetizer {

	private byte[] sps = null;
	private byte[] pps = null;
	private int naluLength;
	private int maxPayloadSize;
	
	public H264Packetizer(BlockingQueue<EncodedFrame> framesQueue) throws SocketException  {
		super(framesQueue);
		// With the defaults this is 1100 - 12 - 2 = 1086; the 2 bytes leave room for the FU
		// indicator and FU header in each fragment.
		maxPayloadSize = maxPacketSize - rtpHeaderLength - 2;
	}

	@Override
	public synchronized void run() {
        try {
			if (TimestampStore.resume && TimestampStore.savedTimestamp != -1) {
				Log.i("H264Packetizer" , "resuming packetizer with old timetamp");
				startTimestamp = TimestampStore.savedTimestamp;
				TimestampStore.resume = false;
			} else {
				Log.i("H264Packetizer" , "starting packetizer with new timetamp");
				startTimestamp = System.currentTimeMillis();
				TimestampStore.savedTimestamp = startTimestamp;
			}

			while (running) {
				EncodedFrame frame = frameQueue.take();
				if (frame.data == null)
					continue;

				naluLength = frame.data.length;
				if (naluLength < 0)
					return;
				// Parameter sets come with their 4-byte start code and are kept to go out before
				// the next IDR frame.
				if (naluLength > 4 && frame.data[0] == 0 && (frame.data[4] & 0x1f) == 7) {
					sps = frame.data;
					continue;
				} else if (naluLength > 4 && frame.data[0] == 0 && (frame.data[4] & 0x1f) == 8) {
					pps = frame.data;
					continue;
				}
				// Key frames skip the SPS/PPS step and fragmentation: they are sent whole whatever
				// their size, and get the marker only when the frame says so.
				if (frame.keyFrame) {
					Log.i("FFMPEG_ENCODER" , "sending frame type: "+(frame.data[0] & 0x1f) + " isPacketMarked: " + frame.marked);
					sendFfmpegSingleNalu(frame.data, frame.timestamp, frame.marked);
					continue;
				} else if ((frame.data[0] & 0x1f) == 5) {
					sendSpsPps(frame.timestamp);
				}
				// The test is strict, so a 1086-byte NALU is still fragmented.
				if (naluLength < maxPayloadSize) {
					sendSingleNalu(frame.data, frame.timestamp);
				} else {
					sendFragmentedNalu(frame.data, frame.timestamp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendSpsPps(long timestamp) {
		if (sps != null && pps != null) {
			// A frame 40 ms after start gives 3600 ticks; SPS and PPS share the IDR frame's
			// timestamp and carry no marker.
			rtpSocket.setTimestamp((timestamp - startTimestamp) * 90);

			System.arraycopy(sps, 4, packetBuffer, rtpHeaderLength, sps.length - 4);
			rtpSocket.advanceSequence();
			rtpSocket.sendPacket(rtpHeaderLength + sps.length - 4);

			System.arraycopy(pps, 4, packetBuffer, rtpHeaderLength, pps.length - 4);
			rtpSocket.advanceSequence();
			rtpSocket.sendPacket(rtpHeaderLength + pps.length - 4);
			Log.d("H264Packetizer", "SPS-PPS sending SPS: " + String.format("%02X ", sps[0]) + " PPS: " + String.format("%02X ", pps[0]));
		}
	}

	private void sendSingleNalu(byte[] data, long timestamp) {
		Log.d("H264Packetizer", "Sending single NALU " + String.format("%02X ", data[0]) + " length: " + data.length);
		System.arraycopy(data, 0, packetBuffer, rtpHeaderLength, naluLength);
		rtpSocket.setMarker();
		rtpSocket.setTimestamp((timestamp - startTimestamp) * 90);
		rtpSocket.advanceSequence();
		rtpSocket.sendPacket(rtpHeaderLength + naluLength);
	}

	private void sendFragmentedNalu(byte[] data, long timestamp) {
		Log.d("H264Packetizer", "Sending single FragmentedNALU " + String.format("%02X ", data[0]) + " length: " + data.length);
		int startByte = 0;
		// The NAL header byte is not sent as payload; its bits travel in the FU indicator and FU
		// header instead.
		int remaining = naluLength - 1;
		byte nalHeader = data[startByte];
		// Rounds up: a 3000-byte NALU leaves 2999 bytes, giving (2999 + 1085) / 1086 = 3 fragments
		// of 1086, 1086 and 827 bytes.
		int numPackets = (remaining + maxPayloadSize - 1) / maxPayloadSize;
		rtpSocket.setTimestamp((timestamp - startTimestamp) * 90);
		// Written once, since each pass of the loop only rewrites from offset +1; it keeps the F
		// and NRI bits of the original header.
		packetBuffer[rtpHeaderLength] = (byte) ((nalHeader & 0xE0) | 28); //FU Indicator; Type = 28

		for (int packetNumber = 0; packetNumber < numPackets; packetNumber++) {
			int startBit = (packetNumber == 0 ? 1 : 0) << 7;
			int endBit = ((packetNumber == numPackets - 1 ? 1 : 0) << 6);
			int payloadSize = (remaining - packetNumber * maxPayloadSize) <= maxPayloadSize ? (remaining - maxPayloadSize * packetNumber) : maxPayloadSize;

			// Sets S on the first fragment, E on the last, and keeps the original NAL type.
			packetBuffer[rtpHeaderLength + 1] = (byte) (startBit | endBit | (nalHeader & 0x1F));
			System.arraycopy(data, startByte + maxPayloadSize * packetNumber + 1, packetBuffer, rtpHeaderLength + 2, payloadSize);

			if (packetNumber == numPackets - 1) {
				// Only the last fragment carries the marker, because sendPacket clears it after
				// every send.
				rtpSocket.setMarker();
			}
			rtpSocket.advanceSequence();
			rtpSocket.sendPacket(rtpHeaderLength + 2 + payloadSize);
		}
		
	}
	
	private void sendFfmpegSingleNalu(byte[] data, long timestamp, boolean isFrameMarked) {
		Log.d("H264Packetizer", "Sending single FFMPEGSingleNALU " + String.format("%02X ", data[0]) + " length: " + data.length);
		System.arraycopy(data, 0, packetBuffer, rtpHeaderLength, naluLength);	
		if(isFrameMarked){
			rtpSocket.setMarker();
		}
		rtpSocket.setTimestamp((timestamp - startTimestamp) * 90);
		rtpSocket.advanceSequence();
		rtpSocket.sendPacket(rtpHeaderLength + naluLength);
	}

}
