package app.core;

/**
 * One thing drawn on a track map: a marker, line, polygon, circle, position icon or the tile grid.
 * The map implementation keeps its own object for the element in handle (Google map) or
 * renderData (own tile map); elements are drawn in zIndex order.
 */
public abstract class Element {
    public enum ItemType { Marker, Line, Polygon, Circle, Position, Tile }

    public final ItemType type;
    public Object handle;
    public Object renderData;
    public float zIndex;
    public boolean visible;
    public float maxDistance;

    protected Element(ItemType type) {
        this.type = type;
        this.visible = true;
    }
}
