/*
 * Base for byte holders whose bytes a subclass computes lazily; getBytes caches the array behind a
 * weak reference, so after garbage collection the next call recomputes it.
 */
package app.core;

import java.lang.ref.WeakReference;

abstract class CachedBytes extends BaseBytes {
    /**
     * Shared reference to null, so the first getBytes call finds nothing cached and computes.
     */
    private static final WeakReference<byte[]> EMPTY = new WeakReference<byte[]>(null);
    private WeakReference<byte[]> cachedBytes = CachedBytes.EMPTY;

    protected abstract byte[] computeBytes();

    CachedBytes(byte[] bytes) {
        super(bytes);
    }

    @Override
    final byte[] getBytes() {
        // Locking on this keeps two threads from computing at once and from racing on the cache
        // field.
        synchronized (this) {
            byte[] bytes = this.cachedBytes.get();
            if (bytes == null) {
                bytes = this.computeBytes();
                this.cachedBytes = new WeakReference<byte[]>(bytes);
            }
            return bytes;
        }
    }
}
