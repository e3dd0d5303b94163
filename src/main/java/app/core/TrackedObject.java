/*
 * Counts live instances in a static counter, raised in the constructor and lowered in finalize
 * under the class lock. Each instance can own a cache pool that frees marker bitmaps as entries
 * leave, and packKey packs tile coordinates and level into one long key.
 */
package app.core;

public class TrackedObject {
    private static int sInstanceCount = 0;
    /** How many tiles the pool was sized for. */
    public int capacity = 0;
    public int flags = 0;
    public ItemPool pool;

    public final class ItemPool extends LruCache {
        private TrackedObject outer = TrackedObject.this;

        public ItemPool(int i) {
            // The budget is i×1000+1000 units; with sizeOf below, 4 gives room for five
            // bitmap-backed entries.
            super(i * 1000 + 1000);
        }

        @Override
        public final int sizeOf(Object value) {
            return ((MarkerStyle) value).bitmap != null ? 1000 : 1;
        }

        @Override
        public final void onEntryRemoved(Object key, Object value) {
            MarkerStyle helper = (MarkerStyle) value;
            // Nulling the field after recycling means a second removal of the same value skips the
            // recycle.
            if (helper.bitmap != null) {
                helper.bitmap.recycle();
                helper.bitmap = null;
            }
        }
    }

    public TrackedObject() {
        synchronized (TrackedObject.class) {
            sInstanceCount++;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        synchronized (TrackedObject.class) {
            sInstanceCount--;
        }
    }

    /**
     * Only the low 6 bits of level are kept, placed in bits 58–63; x is shifted up 29 bits and y
     * sits in the low bits. For example, packKey(1, 2, 3) is 3<<58 | 1<<29 | 2.
     */
    public static long packKey(int x, int y, int level) {
        return ((((long) level) & 63) << 58) | (((long) x) << 29) | ((long) y);
    }
}
