package app.core;

import java.util.List;

public final class LineElement extends Element
{
    public List<ScaledCoordinate> points;
    public float width;
    public int color;

    /**
     * points stays null until assigned; width and color start at zero.
     */
    public LineElement() {
        super(ItemType.Line);
    }
}
