package app.core;

/**
 * Rectangle in float coordinates that the gauge and overlay layers lay themselves out in and that
 * DrawTarget draws into (left/top inclusive, right/bottom exclusive).
 */
public final class Bounds {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public Bounds() {
    }

    public Bounds(final float left, final float top, final float right, final float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public Bounds(final Bounds other) {
        if (other != null) {
            set(other);
        }
    }

    public final void set(final Bounds other) {
        left = other.left;
        top = other.top;
        right = other.right;
        bottom = other.bottom;
    }

    /** Moves each edge inwards by dx and dy (outwards for negative values). */
    public final void inset(final float dx, final float dy) {
        left += dx;
        top += dy;
        right -= dx;
        bottom -= dy;
    }

    /** Grows this rectangle to enclose other; an empty rectangle on either side is skipped. */
    public final void union(final Bounds other) {
        if (other.left < other.right && other.top < other.bottom) {
            if (left < right && top < bottom) {
                left = Math.min(left, other.left);
                top = Math.min(top, other.top);
                right = Math.max(right, other.right);
                bottom = Math.max(bottom, other.bottom);
            }
            else {
                set(other);
            }
        }
    }
}
