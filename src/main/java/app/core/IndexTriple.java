package app.core;

/**
 * Thrown when a channel equation cannot be resolved. The native equation compiler builds it from
 * three indexes into the equation text (JniApiA.ba).
 */
public final class IndexTriple extends Exception {
    public final int head;
    public final int mid;
    public final int tail;

    public IndexTriple(int head, int mid, int tail) {
        super("equation error at " + head + ", " + mid + ", " + tail);
        this.head = head;
        this.mid = mid;
        this.tail = tail;
    }
}
