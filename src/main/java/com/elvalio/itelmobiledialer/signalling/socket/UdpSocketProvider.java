/*
 * Sends signalling datagrams from a pre-created DatagramSocket and keeps one receive thread
 * pointed at that same socket. A preloader thread creates sockets into a one-slot queue. send uses
 * the head socket until sendingLimit counted sends have gone out, then dequeues it so a new socket
 * with its own local port takes over. socketQueue, sendSequence and bypassCounter are shared with
 * the preloader, which stays idle until resume() is first called.
 */
package com.elvalio.itelmobiledialer.signalling.socket;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.receiver.SocketListener;
import com.elvalio.itelmobiledialer.signalling.receiver.UdpRecvThread;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

public class UdpSocketProvider implements SocketListener {
	private SIPProvider provider = null;
	private ArrayBlockingQueue<DatagramSocket> socketQueue = null;
	private UdpRecvThread receiveThread = null;
	/**
	 * sendingLimit is read once at construction from the provider's signallingPacketSendingLimit,
	 * and resume() does not reread it.
	 */
	private int threadCount, receiverCount, sendingLimit;
	private volatile int sendSequence, bypassCounter;
	private volatile boolean running;
	private UdpSocketPreloader preloader;

	public UdpSocketProvider(SIPProvider provider) {
		this.provider = provider;
		this.threadCount = 1;
		this.receiverCount = 2;
		this.sendingLimit = SIPProvider.getInstance().signallingPacketSendingLimit;
		this.socketQueue = new ArrayBlockingQueue<DatagramSocket>(this.threadCount);

		// A single receive thread serves every socket, and send re-points it as sockets rotate.
		this.receiveThread = new UdpRecvThread(this.provider, "SIPRecvThreadDU", null, true);
		this.receiveThread.start();

		this.sendSequence = 0;
		this.bypassCounter = 0;
		this.preloader = new UdpSocketPreloader();
		running = true;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Resets the sequence and starts the preloader. Marking the receive thread idle with port -1
	 * makes the next send rebind it, since sendSequence starts at 0.
	 */
	public void resume() {
		running = true;
		this.sendSequence = 0;
		preloader.reset();
		if (receiveThread != null) {
			receiveThread.idle = true;
			receiveThread.port = -1;
		}
	}

	public void send(ByteArray data, InetSocketAddress serverAddress) throws IOException {
		// Returns without sending while network logs are being shared.
		if(NetworkLogSharingManager.isSharing()==true)
			return;
			
		// Peek keeps the socket queued, so consecutive sends share it and its local port.
		DatagramSocket socket = socketQueue.peek();

		int sequence = sendSequence;
		if(NetworkLogSharingManager.isSharing()==false) {
			// make the receive thread listen on the socket used for sending
			if (receiveThread != null && socket != null) 
			{
				// The thread is rebound when it is idle, has no open socket, or was bound for
				// another sequence while this socket is open. changeSocket receives the sequence,
				// which later sends compare against port.
				if (receiveThread.idle == true || receiveThread.socket == null
						|| receiveThread.socket.isClosed() == true
						|| (receiveThread.port != sequence
								&& socket.isClosed() == false)) {
					try {
						receiveThread.idle = true;
						receiveThread.changeSocket(socket, sequence);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		if(socket!=null) {
			if(socket.isClosed()==true) {
				socketQueue.remove(socket);
				preloader.wakeUp();
				return;
			}

			try {
				if(socket.isClosed()==false){
					// The datagram carries the payload as is, without any header or length prefix.
					DatagramPacket packet = new DatagramPacket(data.arr, data.offset,data.length);
					packet.setSocketAddress(serverAddress);
					socket.send(packet);
					// The receive thread is woken after every datagram sent.
					receiveThread.wakeUp();

					if(SIPProvider.getInstance().enableSocialBypass==1 && sendingLimit>0)
						bypassCounter++;
				}
				else{
					try {
						socketQueue.remove(socket);
					}catch (Exception e){}
					preloader.wakeUp();
				}
			} catch (Exception e) {
				// On failure the queue head is dropped, the preloader is woken and the exception
				// is rethrown.
				try {
					socketQueue.remove();
				} catch (Exception ex){}
				preloader.wakeUp();
				throw e;
			}
		}
		else
			preloader.wakeUp();

		// bypassCounter grows only when sendingLimit is positive, so the modulo never runs with a
		// zero limit. With a limit of 5, the fifth counted send dequeues the socket and advances
		// sendSequence, forcing a rebind on the next send.
		if (bypassCounter > 0 && bypassCounter % sendingLimit == 0) {
			bypassCounter = 0;
			preloader.wakeUp();
			sendSequence++;
			if(socket!=null)
				socketQueue.remove(socket);
		}
	}

	/**
	 * The receive thread is only marked idle and unbound, not stopped; queued sockets are closed
	 * and the preloader is interrupted.
	 */
	public void stop() {
		running = false;
		if (receiveThread != null) {
			receiveThread.idle = true;
			receiveThread.port = -1;
		}
		for (DatagramSocket socket : socketQueue) {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		socketQueue.clear();
		preloader.shutdown();
	}

	@Override
	public void onSocketReady(Socket socket, String alias) {
	}

	private class UdpSocketPreloader extends Thread {
		private volatile boolean running = false, idle = true, waiting = true;
		int created = 0;
		private int attempts = 0;

		public UdpSocketPreloader() {
			super("UDPSocketProvider");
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
				// Waits while the slot is full, so at most one spare socket exists, and reset()
				// must have cleared idle first.
				if (idle == true || waiting == true
						|| socketQueue.remainingCapacity() == 0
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
					// new DatagramSocket() binds an ephemeral local port. A creation failure only
					// increments attempts, and the loop tries again.
					DatagramSocket socket = new DatagramSocket();
					socketQueue.put(socket);
					created++;
					attempts++;
				} catch (Exception e) {
					e.printStackTrace();
					attempts++;
				}
			}
		}
	}
}
