package app.core;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/// <summary>
/// Queues requests and tracks their sending and acknowledgement.
/// </summary>
final class RequestQueue {
	//#region Data members

	final GattSession transport;
	/**
	 * The request at index 0 is the one in flight.
	 */
	final ArrayList<PacketAssembler> pending = new ArrayList<>();
	RawDataSource peer;

	/// <summary>
	/// When set, enqueuing a request into an empty queue starts processing it
	/// </summary>
	boolean active;
	/// <summary>
	/// Set every time data is received and cleared by the acknowledgement timeout.
	/// This allows the queue manager to detect uncommunicative nodes.
	/// </summary>
	boolean ackReceived;
	private final QueueRunner retryTask = new QueueRunner();
	final AckTimeout timeoutTask = new AckTimeout();
	//#endregion

	//#region Init/Cleanup
	RequestQueue(GattSession transport) {
		this.transport = transport;
	}

	/// <summary>
	/// Closes this instance.
	/// </summary>
	final void close() {
		transport.taskRunner.removeCallbacks(retryTask);
		transport.taskRunner.removeCallbacks(timeoutTask);
	}
	//#endregion

	//#region Operation Methods
	/// <summary>
	/// Enqueues the specified request.
	/// </summary>
	/// <param name="request">The request.</param>
	final void enqueue(PacketAssembler request) {
		pending.add(request);
		// Only an empty queue starts processing; otherwise the head finishing moves on to the next
		// request.
		if (active && pending.size() == 1)
			processQueue(false);
	}

	/// <summary>
	/// Prepares the specified request and returns a task that tracks its completion
	/// </summary>
	/// <param name="scheduler">The scheduler passed to the task</param>
	/// <param name="request">The request information</param>
	/// <returns>The task to track completion</returns>
	final Task<Boolean> submit(Scheduler scheduler, final PacketAssembler request, boolean chainContinuation) {
		ListenerRegistrationTask callback = new ListenerRegistrationTask(this, request);

		request.aborted = chainContinuation;
		// Weak, so the request does not keep the callback reachable.
		request.callbackRef = new WeakReference<>(callback);

		Task<Boolean> response = new Task<>(scheduler);
		response.action = callback;
		return (response);
	}
	//#endregion

	//#region State Machine
	/// <summary>
	/// Processes the queue.
	/// </summary>
	final void processQueue(boolean cancelling) {
		// Cancelled first so a timeout armed for an earlier request cannot cancel the new head.
		transport.taskRunner.removeCallbacks(timeoutTask);
		PacketAssembler top = null;

		// drop requests that are already done
		if (pending.size() > 0) {
			// Pops finished requests from the head; if the queue empties, top ends null and
			// nothing runs.
			for (top = pending.get(0); top.state == PacketAssembler.PacketState.Done; top = pending.get(0)) {
				pending.remove(0);
				if (pending.size() <= 0) {
					top = null;
					break;
				}
			}
		}

		if (top != null) {
			if (cancelling)
				top.cancel();

			switch (top.state) {
				/// <summary>
				/// A buffer is ready to be sent over the transport
				/// </summary>
				case WaitingSend:
					if (top.payload != null && peer != null) {
						// send the payload, or retry later if the send fails
						if (transport.transport == null || transport.transport.writeCharacteristic(peer, top.payload)) {
							// wait for an acknowledgement
							transport.taskRunner.postDelayed(timeoutTask, 2000);
						} else
							scheduleRetry();
					}
					break;
				/// <summary>
				/// Reset the request and send it again
				/// </summary>
				case WaitingRetry:
					// Clears the partial response and goes back to WaitingSend; the retry 200 ms
					// later sends it again.
					top.status = 0;
					top.state = PacketAssembler.PacketState.WaitingSend;
					top.buffer = null;
					top.expectedLength = 0;
					top.sequence = 0;
					scheduleRetry();
					break;
			}
		}
	}

	/// <summary>
	/// Handles data received for the request at the head of the queue.
	/// </summary>
	/// <param name="buffer">The buffer.</param>
	final void onReceive(byte[] buffer) {
		// note that data arrived
		ackReceived = true;
		if (buffer != null && pending.size() > 0) {
			PacketAssembler req = pending.get(0);
			if (req.processPacket(buffer))
				processQueue(false);    // this guy is done, send the next one
		}
	}
	//#endregion

	//#region Implementation
	// the retry timer
	private void scheduleRetry() {
		// Cancelling before posting keeps at most one retry pending.
		transport.taskRunner.removeCallbacks(retryTask);
		transport.taskRunner.postDelayed(retryTask, 200);
	}
	//#endregion

	//#region Types
	/// <summary>
	/// Re-runs the queue.
	/// </summary>
	final class QueueRunner implements Runnable {
		private RequestQueue queue = RequestQueue.this;

		@Override
		public final void run() {
			queue.processQueue(false);
		}
	}

	/// <summary>
	/// Checks to see if the request at the head of the queue has timed out.
	/// </summary>
	final class AckTimeout implements Runnable {
		private RequestQueue queue = RequestQueue.this;

		@Override
		public final void run() {
			// The timeout rearms every 2 s while data keeps arriving, so the head is cancelled
			// after 2 to 4 s of silence.
			if (!queue.ackReceived)
				// nothing arrived since the last check, cancel this guy
				queue.processQueue(true);
			else {
				// reset our timeout
				queue.ackReceived = false;
				queue.transport.taskRunner.postDelayed(queue.timeoutTask, 2000);
			}
		}
	}
	//#endregion
}
