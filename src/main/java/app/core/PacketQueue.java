package app.core;

import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * A fixed pool of equally sized buffers for the live-preview stream. A buffer is taken from
 * queue, filled, handed on, and put back into the pool it names as its owner.
 */
public final class PacketQueue {
    public final BlockingQueue<OutputBuffer> queue;

    public PacketQueue(int count, int capacity) {
        this.queue = new ArrayBlockingQueue<>(count);
        WeakReference<PacketQueue> owner = new WeakReference<>(this);
        for (int i = 0; i < count; i++) {
            this.queue.add(new OutputBuffer(capacity, owner));
        }
    }
}
