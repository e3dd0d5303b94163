package app.core;

public final class PositionElement extends Element
{
    public int index;

    public double value;
    /** NaN until set. */
    public double lowerBound;
    /** NaN until set. */
    public double upperBound;

    public PositionElement(int index) {
        super(ItemType.Position);
        this.index = index;
        // NaN marks an unset bound; test with Double.isNaN, since NaN never equals itself.
        this.lowerBound = Double.NaN;
        this.upperBound = Double.NaN;
    }
}
