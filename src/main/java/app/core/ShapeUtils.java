package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Places a shape drawn in pixels around the origin (y pointing south) on the map.
 */
public final class ShapeUtils {
    private ShapeUtils() {
    }

    /**
     * Turns each point clockwise by bearing degrees, offsets it by the projection's offset (the
     * pixel position of the shape's centre) and gives it back as a scaled coordinate.
     */
    public static List<ScaledCoordinate> transform(List<PointF2> shape, double bearing, MercatorProjection projection) {
        double angle = Math.toRadians(bearing);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        List<ScaledCoordinate> result = new ArrayList<>(shape.size());
        for (PointF2 point : shape) {
            double x = point.x * cos - point.y * sin + projection.offsetX;
            double y = point.x * sin + point.y * cos + projection.offsetY;
            double longitude = x / projection.pixelsPerRadian - Math.PI;
            double latitude = 2.0 * Math.atan(Math.exp(Math.PI - y / projection.pixelsPerRadian)) - Math.PI / 2.0;
            result.add(new ScaledCoordinate(latitude * 3.437746770785E08, longitude * 3.437746770785E08));
        }
        return result;
    }
}
