package app.core;

import javax.annotation.Nullable;

/**
 * A collection of unused segments.
 * This pool is a thread-safe static singleton.
 */
final class SegmentPool {
	/**
	 * Room for eight 8192-byte segments.
	 */
	static final long		MAX_SIZE	= 64 * 1024;	// 64 KiB.

	/** Singly-linked list of segments. */
	@Nullable
	private static Segment	head;

	/** Total bytes in this pool. */
	private static long		byteCount;

	private SegmentPool() {}

	static Segment take() {
		synchronized (SegmentPool.class) {
			if (head != null) {
				Segment result = head;
				head = result.next;
				result.next = null;
				// Every pooled segment is counted as 8192 bytes.
				byteCount -= 8192L;
				return result;
			}
		}
		// Allocation happens outside the lock.
		return new Segment(); // Pool is empty.
	}

	static void recycle(Segment segment) {
		// Only a segment already detached from any list may be pooled.
		if (segment.next != null || segment.prev != null)
			throw new IllegalArgumentException();
		if (segment.shared)
			return; // This segment cannot be recycled.
		synchronized (SegmentPool.class) {
			if (byteCount + 8192L > MAX_SIZE)
				return; // Pool is full.
			byteCount += 8192L;
			segment.next = head;
			// pos and limit are reset so a taken segment starts empty.
			segment.limit = segment.pos = 0;
			head = segment;
		}
	}
}
