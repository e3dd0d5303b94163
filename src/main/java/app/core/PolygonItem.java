package app.core;

import java.util.List;

/**
 * Filled outline on a track map; points are scaled coordinates.
 */
public final class PolygonItem extends Element {
    public List<ScaledCoordinate> points;
    public float strokeWidth;
    public int strokeColor;
    public int fillColor;

    public PolygonItem() {
        super(ItemType.Polygon);
    }
}
