/*
 * Position item holding a value with optional bounds, an alpha and a radius.
 */
package app.core;

public final class PositionElement extends Element
{
    /** 0..255. */
    public int alpha;

    public double value;
    /** NaN until set. */
    public double lowerBound;
    /** NaN until set. */
    public double upperBound;
    public float radius;

    public PositionElement(int alpha) {
        super(ItemType.Position);
        this.alpha = alpha;
        // NaN marks an unset bound, so checks must use Double.isNaN, because NaN never equals
        // itself.
        this.lowerBound = Double.NaN;
        this.upperBound = Double.NaN;
    }
}
