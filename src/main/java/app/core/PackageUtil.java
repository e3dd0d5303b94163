package app.core;

import java.util.ArrayDeque;

/**
 * Queue of the records received while a session fragment is recording. The sensor side adds
 * records while the queue is open; the worker takes them out in arrival order.
 */
public final class PackageUtil {
    private final ArrayDeque<RecordBuffer> records = new ArrayDeque<RecordBuffer>();
    private boolean open;

    public final synchronized void open() {
        this.open = true;
    }

    /**
     * Records still queued are dropped.
     */
    public final synchronized void close() {
        this.open = false;
        this.records.clear();
    }

    /**
     * Records that arrive while the queue is closed are not kept.
     */
    public final synchronized void record(RecordBuffer update) {
        if (this.open) {
            this.records.add(update);
        }
    }

    /**
     * The oldest queued record, or null when none is left.
     */
    public final synchronized RecordBuffer nextRecord() {
        return this.records.poll();
    }
}
