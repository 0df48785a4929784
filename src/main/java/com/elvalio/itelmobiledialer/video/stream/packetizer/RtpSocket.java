/*
 * Builds RTP headers in place in one reused buffer, which packetizers fill with payload after the
 * 12-byte header. The fixed fields are written once; timestamp, sequence and marker are updated
 * per packet. Callers set the timestamp and marker, call advanceSequence, then sendPacket, which
 * sends through SIPProvider.videoSocket to SIPProvider.videoEndpoint.
 */
package com.elvalio.itelmobiledialer.video.stream.packetizer;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Random;

public class RtpSocket  {

	private DatagramSocket socket;
	private byte[] buffer;
	private short sequenceNumber;
	private int ssrc;
	int timestamp;

	public RtpSocket() throws SocketException {
		socket = new DatagramSocket();
		// The largest packet built is 12 + 2 + 1086 = 1100 bytes, which fits.
		buffer = new byte[1120];
		sequenceNumber = 0;
		// 0x80 means version 2, with no padding, no extension and no CSRCs.
		buffer[0] = (byte) Integer.parseInt("10000000", 2); //version
		buffer[1] = 0;
		// Payload type 99, with the marker bit clear.
		buffer[1] |= 99;
		ssrc = new Random().nextInt();
		buffer[8] = (byte) (ssrc >> 24 & 0xFF);
		buffer[9] = (byte) (ssrc >> 16 & 0xFF);
		buffer[10] = (byte) (ssrc >> 8 & 0xFF);
		buffer[11] = (byte) (ssrc & 0xFF);
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = (int) (timestamp & 0xFFFFFFFF);
		buffer[4] = (byte) (this.timestamp >> 24 & 0xFF);
		buffer[5] = (byte) (this.timestamp >> 16 & 0xFF);
		buffer[6] = (byte) (this.timestamp >> 8 & 0xFF);
		buffer[7] = (byte) (this.timestamp & 0xFF);
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public void setMarker() {
		buffer[1] |= 0x80;
	}

	public void advanceSequence() {
		// Writes the current number before incrementing, so the first packet carries 0; the two
		// bytes wrap from 65535 to 0.
		buffer[2] = (byte) (sequenceNumber >> 8 & 0xFF);
		buffer[3] = (byte) (sequenceNumber & 0xFF);
		sequenceNumber++;
	}

	public void sendPacket(int size) {
		DatagramPacket packet = new DatagramPacket(buffer, size);
		packet.setSocketAddress(SIPProvider.videoEndpoint);
		try {
			// When the socket is null or closed, the packet is dropped without notice.
			if(SIPProvider.videoSocket!=null)
			 if(!SIPProvider.videoSocket.isClosed()) {
				 SIPProvider.videoSocket.send(packet);
				 Log.d("RTPSocket", "LocalVideoSocket: " + SIPProvider.videoSocket.getLocalSocketAddress());

			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clears the marker so that it applies to this packet only, even when the send failed.
		buffer[1] &= 0x7F;
	}

	public void close() {
		socket.close();
	}

}
