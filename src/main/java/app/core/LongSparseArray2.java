/*
 * Maps long keys to values kept in two parallel arrays sorted by key, with get and put using
 * binary search over the first size entries. put overwrites an existing key, reuses a DELETED slot
 * at the insertion point, or shifts the tail right and inserts, growing both arrays when full. get
 * treats DELETED like a missing key and returns null.
 */
package app.core;

public final class LongSparseArray2<E> implements Cloneable {

  private  static final Object DELETED = new Object();
  public boolean garbage = false;

  public long[] keys;
  public Object[] values;
  public int size;

  @Override
  public final Object clone() {
    return this.copy();
  }

  private LongSparseArray2(byte b) {

    // idealCapacity(80) is 116, so the arrays start with 14 slots.
    int initialCapacity = idealCapacity(10*8) / 8;

    this.keys = new long[initialCapacity];
    this.values = new Object[initialCapacity];
    this.size = 0;
  }

  public LongSparseArray2() {
    this((byte)0);
  }

  @SuppressWarnings("unchecked")
  private LongSparseArray2<E> copy() {
    LongSparseArray2<E> clone = null;

    // Shallow copy with fresh key and value arrays, so structural changes to one copy do not reach
    // the other; the stored values are shared.
    try {
      clone = (LongSparseArray2<E>)super.clone();
      clone.keys   = this.keys.clone();
      clone.values = this.values.clone();
    } catch (CloneNotSupportedException cnse) {
    }

    return clone;
  }

  public final void put(long key, E value) {
    int i = binarySearch(this.keys, this.size, key);

    if (i >= 0) {
      this.values[i] = value;
    } else {
      i = ~i;

      if (i < this.size && this.values[i] == DELETED) {
        this.keys[i] = key;
        this.values[i] = value;
      } else {
        if (this.size >= this.keys.length) {
          // Grows to the capacity for size+1: at size 14 this is idealCapacity(120) = 244, divided
          // by 8 gives 30 slots.
          int n = idealCapacity(this.size + 1 << 3) / 8;

          long[] nkeys = new long[n];
          Object[] nvalues = new Object[n];

          System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
          System.arraycopy(this.values, 0, nvalues, 0, this.values.length);

          this.keys = nkeys;
          this.values = nvalues;
        }

        if (this.size - i != 0) {
          System.arraycopy(this.keys, i, this.keys, i + 1, this.size - i);
          System.arraycopy(this.values, i, this.values, i + 1, this.size
              - i);
        }

        this.keys[i] = key;
        this.values[i] = value;
        this.size++;
      }
    }
  }

  private static int binarySearch(long[] a, int size, long value) {
    // lo and hi bracket the first index whose key is not below value; a miss returns ~hi, so keys
    // {2,5} and value 4 give ~1 = -2.
    int lo = -1, hi = size;
    while (hi - lo > 1) {
      int mid = (hi + lo) / 2;
      if (a[mid] < value) {
        lo = mid;
      } else {
        hi = mid;
      }
    }
    if (hi == size) {
      hi = ~size;
    } else if (a[hi] != value) {
      hi = ~hi;
    }
    return hi;
  }

  private static int idealCapacity(int need) {
    for (int i = 4; i < 32; i++) {
      if (need <= (1 << i) - 12) {
        need = (1 << i) - 12;
        break;
      }
    }

    return need;
  }

  @SuppressWarnings("unchecked")
  public final E get(long key) {
    int i = binarySearch(this.keys, this.size, key);

    return i < 0 || this.values[i] == DELETED ? null
        : (E) this.values[i];
  }

}
