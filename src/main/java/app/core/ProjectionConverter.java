/*
 * Turns scaled coordinates into screen pixels with a Mercator projection, and screen pixels back
 * into scaled coordinates. Scaled values are divided by 3.437746770785E08 to get radians, which
 * are then scaled by projection.pixelsPerRadian and shifted by the projection offsets. The inverse
 * methods reverse these steps, and ProjectedPoints applies the same forward formula to each path
 * point as it is read.
 */
package app.core;

import java.util.List;

/**
 * A projection converter uses a predetermined Mercator projection to directly
 * translate paths into screen coordinates, thus avoiding memory overhead and
 * latency due to List copying.
 */
public final class ProjectionConverter extends OverlayLayer {

    /**
     * No constructor sets this, so it must be assigned before any projection or unprojection
     * method is called.
     */
    MercatorProjection projection;

    public ProjectionConverter(BaseClient host, ChartStyle splitStyle, float density) {
        super(host, splitStyle, density);
    }

    @Override
    public PointSource createPathData(List<ScaledCoordinate> path) {
        return new ProjectedPoints(path);
    }

    @Override
    public void projectToScreen(double offsetX, double offsetY, PointF2 result) {
        // Scaled coordinates are converted to radians before projecting
        result.x = Math.round((float) (((!Double.isNaN(offsetY) ? offsetY / 3.437746770785E08 : Double.NaN)
            + Math.PI) * projection.pixelsPerRadian - projection.offsetX));
        result.y = Math.round((float) (MercatorProjection.latitudeToY(
            !Double.isNaN(offsetX) ? offsetX / 3.437746770785E08 : Double.NaN,
            projection.pixelsPerRadian) - projection.offsetY));
    }

    @Override
    public ScaledCoordinate getViewCenter() {
        // Unprojects screen point (0,0) with the inverse Mercator formula; a y offset equal to PI
        // * pixelsPerRadian gives 2*atan(1) - PI/2 = 0, the equator.
        double offsetY = Math.atan(Math.exp((0.0 + projection.offsetY) / -projection.pixelsPerRadian + Math.PI)) * 2.0
            - Math.PI / 2;
        double offsetX = (0.0 + projection.offsetX) / projection.pixelsPerRadian - Math.PI;
        // Arguments are latitude then longitude, scaled back up from radians.
        return new ScaledCoordinate(
            (!Double.isNaN(offsetY) ? (3.437746770785E08 * offsetY) : Double.NaN),
            (!Double.isNaN(offsetX) ? (3.437746770785E08 * offsetX) : Double.NaN));
    }

    @Override
    public BoundingBox createProjection(float x, float y, float radius) {
        // Unprojects the screen rectangle from (-radius, -radius) to (x + radius, y + radius): the
        // larger y gives south and the smaller y gives north, because screen y grows downward.
        double south = Math.atan(Math.exp((y + radius + projection.offsetY) / -projection.pixelsPerRadian + Math.PI))
            * 2.0 - Math.PI / 2;
        double west = (-radius + projection.offsetX) / projection.pixelsPerRadian - Math.PI;
        double north = Math.atan(Math.exp((-radius + projection.offsetY) / -projection.pixelsPerRadian + Math.PI))
            * 2.0 - Math.PI / 2;
        double east = (x + radius + projection.offsetX) / projection.pixelsPerRadian - Math.PI;
        // Corners are passed in the order south, west, north, east.
        return new BoundingBox(
            (!Double.isNaN(south) ? south * 3.437746770785E08 : Double.NaN),
            (!Double.isNaN(west) ? west * 3.437746770785E08 : Double.NaN),
            (!Double.isNaN(north) ? north * 3.437746770785E08 : Double.NaN),
            (!Double.isNaN(east) ? east * 3.437746770785E08 : Double.NaN));
    }

    @Override
    public float radiusToPixels(float radius) {
        // Divides metres by 6.371E06 to get radians, then scales by pixels per radian; for
        // example, 6371 m is 0.001 rad, which is 0.001 * pixelsPerRadian pixels.
        return (float)(projection.pixelsPerRadian * (radius / 6.371E06));
    }

    /** Projected path data. */
    final class ProjectedPoints extends PointSource {
        /**
         * Holds the caller's list and projects each point only when it is read, so later changes
         * to the list show up in the results.
         */
        private List<ScaledCoordinate> points;

        public ProjectedPoints(List<ScaledCoordinate> points) {
            this.points = points;
        }
        
        @Override
        public int size() {
            return points.size();
        }
        
        @Override
        public void getPoint(int i, PointF2 result) {
            double longitude = points.get(i).longitude;
            // The same longitude-to-x formula as projectToScreen, reading the point's longitude
            // field.
            result.x = Math.round((float) (((!Double.isNaN(longitude) ? longitude / 3.437746770785E08 : Double.NaN)
                + Math.PI) * projection.pixelsPerRadian - projection.offsetX));
            double latitude = points.get(i).latitude;
            result.y = Math.round((float) (MercatorProjection.latitudeToY(
                !Double.isNaN(latitude) ? latitude / 3.437746770785E08 : Double.NaN,
                projection.pixelsPerRadian) - projection.offsetY));
        }
    }
}
