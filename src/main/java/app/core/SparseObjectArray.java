/*
 * Maps int keys to objects with two parallel arrays kept sorted by key, so lookups are binary
 * searches and inserts shift the tail. Entries marked with the DELETED sentinel stay in place
 * until gc() compacts them. put reuses such a slot when its key lands there, and size and keyAt
 * compact first whenever needsGc is set.
 */
package app.core;

public final class SparseObjectArray<E> implements Cloneable {

    /**
     * Sentinel marking a removed value; get treats it as absent.
     */
    public static final Object DELETED = new Object();

    /**
     * Set when DELETED slots may exist; gc clears it.
     */
    public boolean needsGc = false;

    @Override
    public final Object clone() {

        return copy();
    }

    /**
     * Ascending in the first count slots; later slots are spare capacity.
     */
    public int[] keys;

    public Object[] values;

    public int count;

    public SparseObjectArray() {
        this((byte) 0);
    }

    private SparseObjectArray(final byte unused) {

        // default capacity of ten, rounded up to the ideal array size
        final int capacity = Containers.Sizes.idealIntArraySize(10);

        this.keys = new int[capacity];
        this.values = new Object[capacity];

        this.count = 0;
    }

    /**
     * Shallow copy: both arrays are cloned so inserts on the copy leave this one intact, but the
     * stored value objects are shared.
     */
    private SparseObjectArray<E> copy() {

        SparseObjectArray<E> clone = null;

        try {

            @SuppressWarnings("unchecked")

            final SparseObjectArray<E> item = (SparseObjectArray) super.clone();

            item.keys = keys.clone();
            item.values = values.clone();

            clone = item;
        }
        catch (final CloneNotSupportedException ignored) {
        }

        return clone;
    }

    @SuppressWarnings("unchecked")
    public final E get(final int key, final E valueIfMissing) {

        final int index = binarySearchKeys(keys, count, key);

        return index >= 0 && values[index] != DELETED ? (E) values[index] : valueIfMissing;
    }

    public final void gc() {

        final int n = count;

        int j = 0;

        final int[] keys = this.keys;
        final Object[] values = this.values;

        // Moves each live entry down to the next free position j and nulls its old value slot, so
        // the object is not held twice; count becomes the number of live entries.
        for (int i = 0; i < n; i++) {

            final Object value = values[i];

            if (value != DELETED) {

                if (i != j) {

                    keys[j] = keys[i];

                    values[j] = value;
                    values[i] = null;
                }

                j++;
            }
        }

        this.needsGc = false;
        this.count = j;
    }

    public final void put(final int key, final E value) {

        final int i = binarySearchKeys(keys, count, key);

        if (i >= 0) {

            values[i] = value;

        } else {

            int i2 = ~i;

            // The insertion point holds a deleted entry, so the key and value overwrite it with no
            // shift.
            if (i2 < count && values[i2] == DELETED) {

                keys[i2] = key;
                values[i2] = value;

            } else {

                // When the arrays are full and hold deleted slots, compacting may free room. The
                // insertion point is searched again because gc moves entries.
                if (needsGc && count >= keys.length) {

                    gc();

                    i2 = binarySearchKeys(keys, count, key);

                    i2 = ~i2;
                }

                if (count >= keys.length) {

                    // Grows to the ideal size for count + 1 and copies both arrays whole.
                    final int n = Containers.Sizes.idealIntArraySize(count + 1);

                    final int[] nk = new int[n];
                    final Object[] nv = new Object[n];

                    final int[] ok = keys;
                    final Object[] ov = values;

                    System.arraycopy(ok, 0, nk, 0, ok.length);
                    System.arraycopy(ov, 0, nv, 0, ov.length);

                    keys = nk;
                    values = nv;
                }

                // Shifts entries at and after i2 one place right to open slot i2.
                if (count - i2 != 0) {

                    System.arraycopy(keys, i2, keys, i2 + 1, count - i2);
                    System.arraycopy(values, i2, values, i2 + 1, count - i2);
                }

                keys[i2] = key;
                values[i2] = value;

                ++count;
            }
        }
    }

    public final int size() {

        if (needsGc) {
            gc();
        }

        return count;
    }

    public final int keyAt(final int index) {

        if (needsGc) {
            gc();
        }

        return keys[index];
    }

    /**
     * Drops value references so they can be collected; keys and capacity are left as they are.
     */
    public final void clear() {

        final int n = count;

        final Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            values[i] = null;
        }

        this.count = 0;
        this.needsGc = false;
    }

    /**
     * Returns the index of n among the first size keys, or the bitwise complement of where n would
     * be inserted. For keys {2, 5, 9} and n = 7 the search narrows to hi = 2; keys[2] is 9, so it
     * returns ~2 = -3, and put recovers 2 with ~.
     */
    public static int binarySearchKeys(final int[] keys, final int size, final int n) {

        int lo = -1, hi = size;

        while (hi - lo > 1) {

            final int mid = (hi + lo) / 2;

            if (keys[mid] < n) {
                lo = mid;
            } else {
                hi = mid;
            }
        }

        // Every key is below n, so the insertion point is the end; for example, n = 10 with three
        // keys gives ~3.
        if (hi == size) {

            hi = ~size;

        } else if (keys[hi] != n) {

            hi = ~hi;
        }

        return hi;
    }
}
