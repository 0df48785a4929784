/*
 * Sends framed signalling messages over TCP, and each successful send dequeues the socket it used.
 * A background preloader thread connects sockets ahead of time into a bounded queue. send takes
 * the head socket, or connects one itself when the queue is empty, and binds the receive thread
 * picked by sendSequence to it so the reply can be read. It then writes the frame, dequeues the
 * socket and wakes the preloader to refill. The queue, sendSequence and bypassCounter are shared
 * between caller threads and the preloader, which stays idle until resume() is first called.
 */
package com.elvalio.itelmobiledialer.signalling.socket;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.receiver.SIPRecvThreadFramed;
import com.elvalio.itelmobiledialer.signalling.receiver.SignallingSolution;
import com.elvalio.itelmobiledialer.signalling.receiver.SocketListener;
import com.elvalio.itelmobiledialer.signalling.receiver.TcpRecvThread2;
import com.elvalio.itelmobiledialer.util.ArrayEncoder;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

public class TcpSocketProvider implements SocketListener {
	private SIPProvider provider = null;
	private ArrayBlockingQueue<Socket> socketQueue = null;
	private SIPRecvThreadFramed[] receiveThreads = null;
	private TcpRecvThread2[] efReceiveThreads = null;
	private int threadCount;
	private int efThreadCount, sendingLimit;
	/**
	 * sendSequence picks the receive thread (sequence % threadCount) and is the value each
	 * thread's changeSource is compared against; bypassCounter counts sends since sendSequence
	 * last advanced.
	 */
	private volatile int sendSequence, bypassCounter;
	private volatile boolean running;
	private TcpSocketPreloader preloader;

	public TcpSocketProvider(SIPProvider provider) {
		this.provider = provider;
		this.threadCount = 3;
		this.efThreadCount = 2;
		this.sendingLimit = 1;
		// Capacity equals threadCount, so at most three preconnected sockets wait here, and the
		// preloader's put blocks once the queue is full.
		this.socketQueue = new ArrayBlockingQueue<Socket>(this.threadCount);
		this.receiveThreads = new SIPRecvThreadFramed[threadCount];
		for (int t = 0; t < threadCount; t++) {
			// Receive threads are created and started once here; send only rebinds them to new
			// sockets.
			receiveThreads[t] = new SIPRecvThreadFramed(this.provider, "SIPRecvThreadTCP_" + t, null, this, false);
			receiveThreads[t].start();
		}

		startEfThreads();

		this.sendSequence = 0;
		this.bypassCounter = 0;
		this.preloader = new TcpSocketPreloader();
		running = true;
	}

	/**
	 * The extra receive threads exist only in TCP-TCP mode. send calls this again while the array
	 * is still null, so switching to that mode later still starts them.
	 */
	private void startEfThreads() {
		if (SignallingSolution.isTcpTcp() == true) {
			this.efReceiveThreads = new TcpRecvThread2[efThreadCount];
			for (int t = 0; t < this.efThreadCount; t++) {
				this.efReceiveThreads[t] = new TcpRecvThread2(provider, "SIPRecvThreadTCPEF_" + t, this);
				this.efReceiveThreads[t].start();
			}
		}
	}

	/**
	 * Resets the sequence, rereads the sending limit, drops queued sockets and starts the
	 * preloader. Setting changeSource to -1 makes the next send rebind each thread, because
	 * sendSequence starts at 0 and only grows.
	 */
	public void resume() {
		running = true;
		this.sendSequence = 0;
		sendingLimit = SIPProvider.getInstance().socialPacketSendingLimit;
		socketQueue.clear();

		preloader.reset();

		for (int t = 0; t < threadCount; t++) {
			if (receiveThreads[t] != null)
				receiveThreads[t].changeSource = -1;
		}
	}

	public void send(ByteArray data) throws IOException 
	{
		// Nothing is sent while network logs are being shared, and the call returns without error.
		if(NetworkLogSharingManager.isSharing()==true)
			return;
		
		// Non-TCP signalling modes also return silently.
		if (SignallingSolution.isTcpBased() == false) return;

		if (SignallingSolution.isTcpTcp() == true) {
			if (efReceiveThreads != null) {
				for (int i = 0; i < efThreadCount; i++) {
					efReceiveThreads[i].wakeUp();
				}
			}
			else
				startEfThreads();
		}

		// Peek, not poll: the socket stays queued until the write below finishes. A socket
		// connected here is never in the queue, so the later remove calls do nothing for it.
		Socket socket = socketQueue.peek();
		if (socket == null) {
			socket = createSocket(false);
		}
		int sequence = this.sendSequence;
		if(NetworkLogSharingManager.isSharing()==false) {
			// sendSequence advances only when bypassCounter reaches sendingLimit, so consecutive
			// sends keep the same receive thread until then. A thread is rebound when paused,
			// still bound to an older sequence, or reading another socket than this one.
			int source = sequence % threadCount;
			if (receiveThreads[source] != null) {
				if (receiveThreads[source].waiting == true
						|| ((receiveThreads[source].changeSource != sequence || receiveThreads[source].socket != socket)
								&& socket.isClosed() == false)) {
					try {
						receiveThreads[source].disconnect();
						receiveThreads[source].changeSocket(socket, sequence);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// A closed socket drops the message without throwing, and the preloader is woken to
		// replace it.
		if(socket.isClosed()==true) {
			socketQueue.remove(socket);
			preloader.wakeUp();
			return;
		}

		try
		{
			// Frame layout is the configured header bytes, then the payload length as two
			// big-endian bytes, then the payload. With header length 4 and a 2-byte connection
			// key, bytes 0-1 are the key, 2-3 are random and 4-5 hold the length.
			ByteArray message= new ByteArray(SIPProvider.getInstance().getHeaderLength()+2);
			byte[] header = SIPProvider.getConnectionKey();
			if (SIPProvider.getInstance().getHeaderLength() > 0) 
			{
				// A key longer than the header is truncated, and the padding loop then starts past
				// the end and adds nothing.
				System.arraycopy(header, 0,message.arr, 0,
						(header.length > SIPProvider.getInstance().getHeaderLength()) ? SIPProvider.getInstance().getHeaderLength() : header.length);

				// pad the header with random bytes up to the configured length
				int hdrlng = header.length;
				while (hdrlng < SIPProvider.getInstance().getHeaderLength()) {
					message.arr[hdrlng++] = (byte) ((RandomUtil.nextInt()) & 0xFF);
				}
			}
			// The prefix carries the length returned by ArrayEncoder.encode, not the original one.
			// Only its low 16 bits are written, so an encoded length of 300 becomes 0x01 0x2C.
			data.length = ArrayEncoder.encode(data.arr,data.offset, data.length);
			message.arr[SIPProvider.getInstance().getHeaderLength()] = (byte) ((data.length >> 8) &0xFF);
			message.arr[SIPProvider.getInstance().getHeaderLength()+1] = (byte) (data.length &0xFF);
			message.length=SIPProvider.getInstance().getHeaderLength()+2;
			data.prepend(message);
			if(socket.isClosed()==false){
				socket.getOutputStream().write(data.arr, data.offset, data.length);
				socket.getOutputStream().flush();

				// Sends count toward rotation only when social bypass is enabled and the limit is
				// positive.
				if(SIPProvider.getInstance().enableSocialBypass==1 && sendingLimit>0)
					bypassCounter++;
				// The used socket is dequeued but not closed. The receive thread bound above still
				// holds it, and the next send gets a fresh connection from the preloader.
				try {
					socketQueue.remove(socket);
				}catch (Exception e){}
				preloader.wakeUp();
			}
			else{
				try {
					socketQueue.remove(socket);
				}catch (Exception e){}
				preloader.wakeUp();
			}
		}
		catch (Exception e) {
			// On a failed write the socket is dequeued and closed, the preloader refills, and the
			// exception reaches the caller.
			try {
				socketQueue.remove(socket);
				socket.close();
			}catch (Exception ex){}
			preloader.wakeUp();

			throw e;
		}

		// switch to the next receive thread once the sending limit is reached
		if(bypassCounter>0 && sendingLimit>0 && bypassCounter%sendingLimit==0)
		{
			// With sendingLimit 3, the third counted send resets the counter and moves
			// sendSequence from, say, 4 to 5, so later sends bind receive thread 2 instead of 1.
			bypassCounter=0;
			preloader.wakeUp();
			sendSequence++;
			socketQueue.remove(socket);
		}
	}

	public boolean isRunning() 
	{
		return running;
	}

	/**
	 * Shuts down the receive threads and marks them unbound, closes queued sockets, stops the
	 * extra receive threads and interrupts the preloader.
	 */
	public void stop() {
		running = false;
		for (int t = 0; t < threadCount; t++) {
			if (receiveThreads[t] != null) {
				receiveThreads[t].shutdown();
				receiveThreads[t].changeSource = -1;
			}
		}

		for (Socket socket : socketQueue) {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		socketQueue.clear();
		if (this.efReceiveThreads != null) {
			for (TcpRecvThread2 efRecv : this.efReceiveThreads) {
				if (efRecv != null) {
					efRecv.stopThread();
					efRecv.status = -1;
				}
			}
		}
		this.preloader.shutdown();
	}

	/**
	 * Connects with a two-second timeout to the first address of the current signalling protocol.
	 * With reply set, it uses the first reply address when one is configured. Only the non-reply
	 * path records currentServerAddress, and a failed or timed-out connect throws IOException.
	 */
	public Socket createSocket(boolean reply) throws IOException {
		InetSocketAddress serverAddress = ProtocolInfo.getSocketAddress(SIPProvider.getInstance().getCurrentSignalingProtocol().getAddressList().get(0));
		Socket socket = new Socket();
		if (reply == false) {
			socket.connect(serverAddress, 2000);
			SIPProvider.currentServerAddress=serverAddress;
		} else {
			if (SIPProvider.getInstance().signallingReplySendingAddress.size() > 0) {
				socket.connect(SIPProvider.getInstance().signallingReplySendingAddress.get(0), 2000);
			} else {
				socket.connect(serverAddress, 2000);

			}
		}

		// Nagle's algorithm is turned off so each small frame is sent without waiting to be
		// coalesced.
		if (socket.getTcpNoDelay() == false)
			socket.setTcpNoDelay(true);
		return socket;
	}

	@Override
	public void onSocketReady(Socket socket, String alias) {
	}

	/**
	 * idle starts true and only reset() clears it, so no socket is preconnected before resume() is
	 * first called.
	 */
	private class TcpSocketPreloader extends Thread {
		private volatile boolean running = false, idle = true, waiting = true;
		int created = 0;
		private int attempts = 0;

		public TcpSocketPreloader() {
			super("TCPSigSocketProvider");
			running = true;
			idle = true;
			start();
		}

		public void shutdown() {
			running = false;
			interrupt();
		}

		/**
		 * Clears waiting before notifying. notify only affects run while it is inside wait, not
		 * while it is blocked in put.
		 */
		public void wakeUp() {
			waiting = false;
			synchronized (this) {
				notify();
			}
		}

		/**
		 * Acts only while both flags are still true, which is the initial state. Nothing sets them
		 * back, so later calls do nothing.
		 */
		public void reset() {
			if (idle == true && waiting == true) {
				idle = false;
				waiting = false;
				attempts = 0;
				created = 0;
				synchronized (this) {
					notify();
				}
			}
		}

		@Override
		public void run() {
			running = true;
			created = 0;
			while (running == true) {
				// Once idle and waiting are cleared, the thread only waits while signalling is not
				// TCP-based or logs are being shared. After waking it goes straight on to connect
				// one socket.
				if (idle == true || waiting == true
						|| SignallingSolution.isTcpBased() == false
						|| NetworkLogSharingManager.isSharing()==true) {
					synchronized (this) {
						try {
							wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							// only shutdown interrupts: the loop test then ends the thread
							continue;
						}
					}
				}
				try {
					Socket socket = createSocket(false);
					if (socket.isConnected() == true) {
						// put blocks while the queue already holds threadCount sockets, and that
						// is what paces this loop.
						socketQueue.put(socket);
						created++;
						attempts++;
					}
				} catch (Exception e) {
					// A failed connect is counted in attempts and retried on the next pass.
					e.printStackTrace();
					attempts++;
				}
			}
		}
	}
}
