package app.core;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Connection over UDP. Host and port come from the device's content and timeout fields.
 */
public class UdpConnection extends BaseConnection {
	private static final String logTag = UdpConnection.class.getSimpleName();
	private final String host;
	private final int port;
	private ReceiveThread receiver;

	public UdpConnection(AppContext context, ExpertCommandBuilder device, File logDirectory, boolean reverseDirection) {
		super(context, device, logDirectory, reverseDirection);
		host = device.content;
		port = device.timeout;
		receiver = null;
		initialize();
	}

	@Override public final synchronized void connect() {
		super.connect();
		receiver = new ReceiveThread(this, host, port);
		receiver.start();
	}

	@Override public final synchronized void disconnect() {
		super.disconnect();
		if (receiver != null) {
			// Both flags are set before the interrupt, so the loop ends instead of reconnecting.
			// The interrupt also cuts short the 2 s pause between attempts.
			ReceiveThread thread = receiver;
			thread.reconnectRequested = true;
			thread.stopped = true;
			thread.interrupt();
			receiver = null;
		}
	}

	@Override public final synchronized void reconnect() {
		super.reconnect();
		// Only flags the thread. The running exchange notifies the connection, drains pending
		// output, then ends.
		if (receiver != null)
			receiver.reconnectRequested = true;
	}

	static final class ReceiveThread extends Thread {
		private DatagramSocket socket;
		/**
		 * Weak reference, so the thread does not keep the connection alive. If the connection is
		 * already gone, run exits at once.
		 */
		private final WeakReference<BaseConnection> owner;
		private final String host;
		private final int port;
		boolean stopped;
		boolean reconnectRequested;
		private boolean disconnectSent;
		private static int instanceCount = 0;

		public ReceiveThread(BaseConnection owner, String host, int port) {
			++instanceCount;
			this.owner = new WeakReference<BaseConnection>(owner);
			this.host = host;
			this.port = port;
			setPriority(10);
		}

		@Override protected final void finalize() throws Throwable {
			super.finalize();
			--instanceCount;
		}

		@Override public final void run() {
			setName(logTag);
			BaseConnection connection = owner.get();
			if (connection == null) {
				return;
			}
			// Each pass opens a fresh socket. After an exchange ends it waits 2 s and retries
			// until stopped.
			while (!stopped) {
				reconnectRequested = false;
				try {
					connection.setState(ConnectionState.Connecting);
					socket = new DatagramSocket();
					connection.socketBinder.attachDatagram(socket);
					// The 10 s receive timeout keeps the loop sending pending output even when no
					// datagram arrives.
					socket.setSoTimeout(10000);
					socket.connect(InetAddress.getByName(host), port);
					if (socket.isConnected()) {
						// 65535 bytes covers any UDP datagram.
						ChunkBuffer readBuffer = new ChunkBuffer(65535);
						readBuffer.reset();
						DatagramPacket readPacket = new DatagramPacket(readBuffer.data, 65535);
						ChunkBuffer writeBuffer = new ChunkBuffer(65535);
						writeBuffer.reset();
						DatagramPacket writePacket = new DatagramPacket(writeBuffer.data, 65535);
						connection.onLinkOpened();
						disconnectSent = false;
						try {
							while (socket.isConnected() && exchangeData(connection, readBuffer, writeBuffer, readPacket, writePacket)) {}
						} catch(IOException ex) {
						}
						socket.disconnect();
						connection.setState(ConnectionState.Disconnected);
						if (!stopped) {
							try {
								Thread.sleep(2000);
							} catch(InterruptedException ex) {
							}
						}
					}
				} catch(UnknownHostException ex) {
				} catch(SocketException ex) {
				} finally {
					// Closes the socket even after host or socket errors, so the next pass starts
					// clean.
					if (socket != null) {
						socket.close();
						socket = null;
					}
				}
			}
		}

		// One round: sends pending output, then waits for a datagram.
		// Returns false once the disconnect has been signalled and nothing is left to send.
		private boolean exchangeData(BaseConnection connection, ChunkBuffer readBuffer, ChunkBuffer writeBuffer,
				DatagramPacket readPacket, DatagramPacket writePacket) throws IOException {
			connection.process(readBuffer, writeBuffer);
			// The read buffer is cleared after transfer, so one datagram is never handed over
			// twice.
			readBuffer.mLength = 0;
			readBuffer.offset = 0;
			readBuffer.finished = false;
			if (writeBuffer.mLength > 0) {
				writePacket.setLength(writeBuffer.mLength);
				socket.send(writePacket);
				writeBuffer.mLength = 0;
				writeBuffer.offset = 0;
				writeBuffer.finished = false;
			} else if (disconnectSent) {
				return false;
			}
			// The disconnect is signalled only once. Later rounds flush the output, then return
			// false when nothing is left.
			if (socket.isConnected() && reconnectRequested && !disconnectSent) {
				connection.onDisconnectRequested();
				disconnectSent = true;
			}
			try {
				socket.receive(readPacket);
				if (readPacket.getLength() > 0) {
					readBuffer.offset = 0;
					readBuffer.finished = false;
					readBuffer.mLength = readPacket.getLength();
					// The first non-empty datagram moves Connecting to Connected.
					if (connection.getState() == ConnectionState.Connecting)
						connection.setState(ConnectionState.Connected);
				}
			} catch (SocketTimeoutException ex) {
			}
			return true;
		}
	}
}
