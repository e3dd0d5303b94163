/*
 * Checks raw x and y values for NaN and for range, and divides them by one fixed factor to get a
 * GeoCoordinate.
 */
package app.core;

public final class ScaledCoordinate {
    private static double maxX = 5.4E8d;
    private static double minX = -5.4E8d;
    private static double maxY = 1.08E9d;
    private static double minY = -1.08E9d;
    public double latitude;
    public double longitude;

    static {
        new ScaledCoordinate();
    }

    public ScaledCoordinate() {
        this.latitude = Double.NaN;
        this.longitude = Double.NaN;
    }

    public ScaledCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static boolean isValid(double x, double y) {
        return !Double.isNaN(x) && !Double.isNaN(y);
    }

    public static boolean isInBounds(double x, double y) {
        // Bounds are inclusive, and y may span twice the range of x; NaN fails every comparison,
        // so it counts as out of bounds.
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    public static GeoCoordinate toGeoCoordinate(double x, double y) {
        // x becomes latitude and y longitude, and a NaN input passes through unchanged.
        return new GeoCoordinate(!Double.isNaN(x) ? x / 3.437746770785E8d : Double.NaN, !Double.isNaN(y) ? y / 3.437746770785E8d : Double.NaN);
    }
}
