/*
 * Sends framed signalling messages over TLS connections made with SslClientSocket. A preloader
 * thread opens at most one spare connection at a time, offers it to one of two receive threads,
 * and only then queues it. send writes every message to that queued connection and keeps it until
 * it is closed or disconnected, then dequeues it so the preloader opens the next one. socketQueue,
 * sendSequence and bypassCounter are shared between caller threads and the preloader, which stays
 * idle until resume() is first called.
 */
package com.elvalio.itelmobiledialer.signalling.socket;

import app.net.tls2.SslClientSocket;
import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.receiver.PtlsRecvThread;
import com.elvalio.itelmobiledialer.signalling.receiver.SocketListener;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ArrayBlockingQueue;

public class TlsSocketProvider implements SocketListener {
	private SIPProvider provider = null;
	private ArrayBlockingQueue<SslClientSocket> socketQueue = null;
	private PtlsRecvThread[] receiveThreads = null;
	/**
	 * threadCount sizes the socket queue (one slot) and receiverCount sets the number of receive
	 * threads. sendingLimit is set to 0 and never changed here, so bypassCounter never grows.
	 */
	private int threadCount, receiverCount, sendingLimit;
	private volatile int sendSequence, bypassCounter;
	private volatile boolean running;
	private TlsSocketPreloader preloader;

	public TlsSocketProvider(SIPProvider provider) {
		this.provider = provider;
		this.threadCount = 1;
		this.receiverCount = 2;
		this.sendingLimit = 0;
		this.socketQueue = new ArrayBlockingQueue<SslClientSocket>(this.threadCount);
		this.receiveThreads = new PtlsRecvThread[receiverCount];
		for (int t = 0; t < receiverCount; t++) {
			// Receive threads start without a socket, and the preloader binds each one to a
			// connection.
			receiveThreads[t] = new PtlsRecvThread(this.provider, "SIPRecvThreadTLS_" + t, null);
			receiveThreads[t].start();
		}
		this.sendSequence = 0;
		this.bypassCounter = 0;
		this.preloader = new TlsSocketPreloader();
		running = true;
	}

	/**
	 * Records the first address of the current signalling protocol as the current server address,
	 * then connects with a five-second timeout.
	 */
	public SslClientSocket createConnection() throws SocketException {

		SIPProvider.currentServerAddress= ProtocolInfo.getSocketAddress(SIPProvider.getInstance().getCurrentSignalingProtocol().getAddressList().get(0));
		SslClientSocket clientSsl = new SslClientSocket();
		clientSsl.connect(SIPProvider.currentServerAddress, 5000);
		return clientSsl;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Resets the sequence, starts the preloader and empties the queue. changeReason -1 never
	 * equals attempts, which counts from 0, so the next connection is handed to its receive
	 * thread.
	 */
	public void resume() {
		running = true;
		this.sendSequence = 0;
		preloader.reset();
		socketQueue.clear();
		for (int t = 0; t < receiverCount; t++) {
			if (receiveThreads[t] != null)
				receiveThreads[t].changeReason = -1;
		}
	}

	public void send(ByteArray data) throws IOException {
		// An empty queue means no connection is ready: the preloader is woken and the message is
		// dropped without an exception.
		SslClientSocket sslSocket = socketQueue.peek();
		if (sslSocket == null) {
			preloader.wakeUp();
		}

		if (sslSocket != null) {
			// A closed queued socket is dropped along with the message, and the preloader opens a
			// replacement.
			if (sslSocket.isClosed()) {
				socketQueue.remove(sslSocket);
				preloader.wakeUp();
				return;
			}

			try {
				// The frame is the configured header bytes, then a two-byte big-endian payload
				// length, then the payload, written without prior encoding. A payload length of
				// 300 gives the prefix 0x01 0x2C.
				ByteArray message = new ByteArray(SIPProvider.getInstance().getHeaderLength() + 2);

				byte[] header = SIPProvider.getConnectionKey();
				if (SIPProvider.getInstance().getHeaderLength() > 0) {
					// A connection key longer than the header is cut to fit, and no random padding
					// follows.
					System.arraycopy(header, 0, message.arr, 0,
							(header.length > SIPProvider.getInstance().getHeaderLength()) ? SIPProvider.getInstance().getHeaderLength() : header.length);
					// pad the header with random bytes up to the configured length
					int hdrlng = header.length;
					while (hdrlng < SIPProvider.getInstance().getHeaderLength()) {
						message.arr[hdrlng++] = (byte) ((RandomUtil.nextInt()) & 0xFF);
					}
				}
				message.arr[SIPProvider.getInstance().getHeaderLength()] = (byte) ((data.length >> 8) & 0xFF);
				message.arr[SIPProvider.getInstance().getHeaderLength() + 1] = (byte) (data.length & 0xFF);
				message.length = SIPProvider.getInstance().getHeaderLength() + 2;
				data.prepend(message);
				if (sslSocket.isClosed() == false) {
					// The socket stays queued after a successful write, so later sends reuse this
					// connection.
					sslSocket.write(data.arr, data.offset, data.length);
					if (SIPProvider.getInstance().enableSocialBypass == 1 && sendingLimit > 0)
						bypassCounter++;
				} else {
					try {
						socketQueue.remove(sslSocket);
					} catch (Exception e) {
					}
					preloader.wakeUp();
				}
			} catch (Exception e) {
				try {
					socketQueue.remove();
				} catch (Exception ex) {
				}
				preloader.wakeUp();
				throw e;
			}
		}

		// move to a fresh socket once the sending limit is reached or the current one is unusable
		if ((bypassCounter > 0 && bypassCounter % sendingLimit == 0)
				|| (sslSocket != null && (!sslSocket.isConnected() || sslSocket.isClosed() == true))) {
			// This is reached in practice only through the closed-or-disconnected test.
			// bypassCounter stays 0, so the modulo by a zero sendingLimit is never evaluated.
			bypassCounter = 0;
			preloader.wakeUp();
			sendSequence++;
			if (sslSocket != null)
				socketQueue.remove(sslSocket);
		}
	}

	/**
	 * Stops both receive threads and marks them unbound, closes any queued connection and
	 * interrupts the preloader.
	 */
	public void stop() {
		running = false;
		for (int t = 0; t < receiverCount; t++) {
			if (receiveThreads[t] != null) {
				receiveThreads[t].stopThread();
				receiveThreads[t].changeReason = -1;
			}
		}

		for (SslClientSocket sslSocket : socketQueue) {
			if (sslSocket != null) {
				try {
					sslSocket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		socketQueue.clear();
		preloader.shutdown();
	}

	/**
	 * idle starts true and only reset() clears it, so no connection is opened before resume() is
	 * first called.
	 */
	private class TlsSocketPreloader extends Thread {
		private volatile boolean running = false, idle = true, waiting = true;
		int created = 0;
		private int attempts = 0;

		public TlsSocketPreloader() {
			super("TLSSocketProvider");
			running = true;
			idle = true;
			start();
		}

		public void shutdown() {
			running = false;
			interrupt();
		}

		public void wakeUp() {
			waiting = false;
			synchronized (this) {
				notify();
			}
		}

		public void reset() {
			// Acts only in the initial state where both flags are true. Nothing sets them back, so
			// later calls do nothing.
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
				// Also waits while the single queue slot is taken, so at most one spare connection
				// exists at a time.
				if (idle == true || waiting == true
						|| socketQueue.remainingCapacity() == 0) {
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
					SslClientSocket sslSocket = createConnection();
					if (sslSocket.isConnected() == true) {
						// attempts grows after every attempt, successful or not. With two
						// receivers the target alternates: attempts 0, 2, 4 go to receiver 0, and
						// 1, 3, 5 go to receiver 1.
						int source = attempts % receiverCount;
						if (receiveThreads[source] != null) {
							// hand the new socket to a receive thread that is not already reading a live one
							if ((receiveThreads[source].changeReason != attempts && sslSocket.isClosed() == false)
									|| (receiveThreads[source].needsReconnect == true)
									|| receiveThreads[source].receiving == false
									|| receiveThreads[source].socket == null
									|| receiveThreads[source].socket.isClosed() == true) {
								try {
									// A receive thread that has ended is replaced with a new one,
									// because a finished Thread cannot be started again.
									if (receiveThreads[source].isAlive()) {
										receiveThreads[source].needsReconnect = true;
										receiveThreads[source].changeSocket(sslSocket, attempts);
									} else {
										receiveThreads[source] = new PtlsRecvThread(provider, "SIPRecvThreadTLS_" + source, null);
										receiveThreads[source].start();
										receiveThreads[source].changeSocket(sslSocket, attempts);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						// Queued after the hand-over attempt above; put blocks while the single
						// slot is still taken.
						socketQueue.put(sslSocket);
						created++;
						attempts++;
					}

				} catch (Exception e) {
					// A failed connect still advances attempts, so the next connection goes to the
					// other receiver. If attempt 0 fails, attempts becomes 1 and the next success
					// is bound to receiver 1.
					e.printStackTrace();
					attempts++;
				}
			}
		}
	}

	@Override
	public void onSocketReady(Socket socket, String alias) {
	}
}
