package app.core;

/**
 * Circle on a track map around a scaled coordinate; radius holds the circle's diameter in metres,
 * which the maps halve.
 */
public final class CircleItem extends Element {
    public double latitude;
    public double longitude;
    public float radius;
    public float strokeWidth;
    public int strokeColor;
    public int fillColor;

    public CircleItem() {
        super(ItemType.Circle);
    }
}
