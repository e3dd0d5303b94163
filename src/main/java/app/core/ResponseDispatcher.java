/*
 * Turns incoming record buffers into queued messages and delivers them to registered listeners on
 * a task executor. For message types 5 and 12, onResult walks the buffer's entries and builds a
 * Message2 from each entry whose kind byte is 4 (raw bytes) or 5 (text). It then appends the
 * message to pending. The pending queue is the shared state: onResult appends under its lock, and
 * DispatchLoop pops under the same lock but calls the live listeners outside it.
 */
package app.core;

import java.util.LinkedList;
import java.util.Set;

public final class ResponseDispatcher implements SelectionListener {
	public final TaskExecutor scheduler;
	public final WeakList<ResponseListener> listeners;
	public final DispatchLoop dispatchLoop;
	final LinkedList<Message2> pending;
	@Override
	public final void onResult(RecordBuffer receivedData) {
		int messageType = receivedData.byteBuffer.getInt(12);
		if(messageType == 5 || messageType == 12) {
			int continuation = 0;
			// getNextIndex yields Integer.MAX_VALUE once no entries remain; within an entry, the
			// id sits at offset 1 and the kind byte at offset 5.
			while((continuation = receivedData.getNextIndex(continuation)) != Integer.MAX_VALUE) {
				Message2 newItem = null;
				switch(receivedData.byteBuffer.get(continuation + 5)){	
				case 4:{
					int docId = receivedData.byteBuffer.getInt(continuation + 1);
					byte[] dataBlob = receivedData.readPayload(continuation);
					newItem = new Message2(docId, dataBlob, null);
				}
				break;
				case 5:{
					int uri = receivedData.byteBuffer.getInt(continuation + 1);				
					byte[] dataBlob = receivedData.readPayload(continuation);
					// Decoded with the platform default charset.
					String str = new String(dataBlob);
					newItem = new Message2(uri, null, str);
				}
				break;
				}
				if(newItem != null) {
					synchronized(pending) {
						pending.add(newItem);
						// The loop is posted only when the queue goes from empty to one entry;
						// items added while it runs are picked up by the same pass.
						if(pending.size() == 1) {
							scheduler.post(dispatchLoop);
						}
					}
				}
			}
		}
	}

	public ResponseDispatcher(BaseClient backend) {
		scheduler = backend.createTask();
		listeners = new WeakList<ResponseListener>();
		dispatchLoop = new DispatchLoop();
		pending = new LinkedList<Message2>();
	}
	@Override
	public final void onSelectionChanged(int reason, Set<Integer> selectedIds) {}
	@Override
	public final void onFailure(MessageEvent detailedInformation) {}

	public interface ResponseListener
	{
		public void onResponse(int uri, byte[] payload, String status);		
	}

	static final class Message2{
		public Message2(int pid2, byte[] bytes2, String string) {
			pid = pid2;
			bytes = bytes2;
			this.string = string;
		}
		final int pid;
		final byte[] bytes;
		final String string;
	}
	final class DispatchLoop implements Runnable{
		private DispatchLoop() {}

		@Override
		public final void run() {
			while(true) {
				Message2 i = null;
				synchronized(pending) {
					if(!pending.isEmpty()) {
						i = pending.pop();
					}
				}
				// Returns once the queue is empty, so the next onResult that finds it empty posts
				// the loop again.
				if(i == null) {
					return;
				}
				final Message2 i2 = i;
				listeners.forEachLive(new WeakList.RefConsumer() {
					@Override
					public final void accept(Object l) {
						((ResponseListener) l).onResponse(i2.pid, i2.bytes, i2.string);
					}
				});
			}
		}
	}
}
