/*
 * Runs a background thread that takes recycled buffers from a shared queue, fills each with at
 * most one datagram received on a non-blocking channel bound to a local port, and hands filled
 * buffers to the listener or puts them back on the queue. resume forwards to the listener and
 * starts a thread only when none is running; pause forwards, signals the thread to stop,
 * interrupts and joins it, then clears it so a later resume starts a fresh one. The thread also
 * sends an empty datagram to the host on the same port at most every five seconds.
 */
package app.core;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Listens for UDP packets.
 */
public class UdpListener implements Pausable {
	private static final String TAG = UdpListener.class.getSimpleName();

	private final AppContext socketFactory;
	private final PacketQueue packetQueue;
	private final String host;
	private final int port;

	private final Pausable listener;
	private ListenerThread thread;

	/**
	 * Constructs a UDP packet listener object.
	 *
	 * @param socketFactory Socket factory.
	 * @param packetQueue Recycled packet queue.
	 * @param host Remote host to contact.
	 */
	public UdpListener(
			final AppContext socketFactory,
			final PacketQueue packetQueue,
			final String host,
			final Pausable listener) {
		this.socketFactory = socketFactory;
		this.packetQueue = packetQueue;
		this.host = host;
		// The port is fixed and serves both as the local bind port and the remote port.
		this.port = 8554;
		this.listener = listener;
	}

	@Override
	public final void resume() {
		if (listener != null)
			listener.resume();

		// Repeated resume calls start no second thread while one is running.
		if (thread == null) {
			thread = new ListenerThread(
					socketFactory,
					packetQueue,
					host,
					port,
					listener);
			thread.start();
		}
	}

	@Override
	public final void pause() {
		if (listener != null)
			listener.pause();

		if (thread != null) {
			final ListenerThread threadTmp = thread;

			// The flag stops the loop at its next check, and the interrupt cuts short a wait in
			// poll or select.
			threadTmp.stopRequested = true;
			threadTmp.interrupt();

			try {
				// Joining ensures the thread has run close before the field is cleared, so a later
				// resume can bind the port again.
				thread.join();
			} catch (final InterruptedException ignore) {
			}

			thread = null;
		}
	}

	/**
	 * Packets handed to this object are ignored.
	 */
	@Override
	public final void attach(final OutputBuffer packet) {
	}

	/**
	 * UDP listener thread.
	 */
	static final class ListenerThread extends Thread {
		private final BaseConnector socketConfig;
		private final PacketQueue packetQueue;
		private final String host;
		private final int port;
		private final Pausable listener;
		boolean stopRequested;
		private Selector selector;
		private DatagramChannel channel;
		private DatagramPacket packet;
		private DatagramSocket socket;

		/**
		 * Constructs the listener thread.
		 *
		 * @param socketFactory Socket factory.
		 * @param packetQueue Packet queue.
		 * @param host Remote host to contact.
		 * @param port Local port to listen on and remote port to contact.
		 */
		private ListenerThread(
				final AppContext socketFactory,
				final PacketQueue packetQueue,
				final String host,
				final int port,
				final Pausable listener) {
			this.socketConfig = socketFactory.getNotifier();
			this.packetQueue = packetQueue;
			this.host = host;
			this.port = port;
			this.listener = listener;
		}

		@Override
		public final void run() {
			try {
				long statusTime = System.nanoTime();
				final SocketAddress socketAddress = new InetSocketAddress(port);

				selector = Selector.open();
				channel = DatagramChannel.open();
				channel.configureBlocking(false);

				final DatagramSocket channelSocket = channel.socket();

				socketConfig.attachDatagram(channelSocket);
				channelSocket.bind(socketAddress);
				channel.register(selector, SelectionKey.OP_READ);

				// If the sending socket cannot be set up, socket or packet stays null and only the
				// periodic empty sends are skipped.
				try {
					final SocketAddress peerAddress = new InetSocketAddress(host, port);
					final byte[] bytes = "".getBytes();
					packet = new DatagramPacket(bytes, bytes.length, peerAddress);
					socket = new DatagramSocket();
					socketConfig.attachDatagram(socket);
				} catch (final SocketException | IllegalArgumentException ignore) {
				}

				// Poll returns after 100 ms when no buffer is free, so the stop flag is checked
				// again.
				while (!stopRequested) {
					final OutputBuffer packet = packetQueue.queue.
							poll(100, TimeUnit.MILLISECONDS);

					if (!stopRequested && packet != null) {
						// A buffer is taken before waiting, so a readable datagram is received
						// only when there is room for it.
						final int selectRes = selector.select(500);

						if (!stopRequested) {
							if (selectRes > 0) {
								final Set<SelectionKey> selectionKeys = selector.selectedKeys();

								if (!selectionKeys.isEmpty()) {
									for (final SelectionKey key : selectionKeys)
										if (key.isReadable()) {
											channel.receive(packet.buffer);
											break;
										}

									// Selected keys must be cleared so the next select reports
									// readiness afresh.
									selectionKeys.clear();
								}
							}

							final long now = System.nanoTime();

							// statusTime starts when the thread starts, so the first empty packet
							// goes out on the first pass at least 5,000,000,000 ns (5 s) later.
							if (socket != null && (this.packet != null) &&
								now >= statusTime + 5000000000L) {
								// Send an empty packet to the remote host at most every five seconds
								socket.send(this.packet);
								statusTime = now;
							}

							// A buffer with nothing received, or any buffer when there is no
							// listener, goes back to the queue for reuse.
							if (packet.buffer.position() > 0 && listener != null)
								listener.attach(packet);
							else
								packetQueue.queue.offer(packet);
						}
					}
				}
			} catch (final IOException e) {
				// The stack trace is formatted but not reported anywhere
				final StringWriter stringWriter = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(stringWriter);
				e.printStackTrace(printWriter);
				printWriter.flush();
			} catch (final InterruptedException ignore) {
			} finally {
				// close runs on every exit, and its catch blocks also absorb a selector or channel
				// left null by an early failure.
				close();
			}
		}

		/**
		 * Close the selector, the channel and the sending socket.
		 */
		private void close() {
			try {
				selector.close();
			} catch (final Exception ignore) {
			}

			try {
				channel.close();
			} catch (final Exception ignore) {
			}

			if (socket != null) {
				try {
					socket.close();
				} catch (final Exception ignore) {
				}

				// Clearing the field makes a second close call skip the socket.
				socket = null;
			}
		}
	}
}
