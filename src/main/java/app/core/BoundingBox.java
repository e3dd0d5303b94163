package app.core;

/**
 * Latitude/longitude box in scaled coordinates (degrees times 6E06). An empty box holds NaN until
 * a point is included.
 */
public final class BoundingBox {
    public double minLatitude;
    public double minLongitude;
    public double maxLatitude;
    public double maxLongitude;

    public BoundingBox() {
        this(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
    }

    /** A box holding one point. */
    public BoundingBox(double latitude, double longitude) {
        this(latitude, longitude, latitude, longitude);
    }

    public BoundingBox(double south, double west, double north, double east) {
        this.minLatitude = south;
        this.minLongitude = west;
        this.maxLatitude = north;
        this.maxLongitude = east;
    }

    /** The smallest box holding every valid point of the two arrays (latitudes, longitudes). */
    public static BoundingBox fromPoints(double[] latitudes, double[] longitudes) {
        BoundingBox box = new BoundingBox();
        int count = Math.min(latitudes.length, longitudes.length);
        for (int i = 0; i < count; i++) {
            box.include(latitudes[i], longitudes[i]);
        }
        return box;
    }

    /** Grows the box to hold the point; an invalid point changes nothing. */
    public void include(double latitude, double longitude) {
        if (!ScaledCoordinate.isValid(latitude, longitude)) {
            return;
        }
        if (Double.isNaN(minLatitude) || Double.isNaN(minLongitude)) {
            minLatitude = maxLatitude = latitude;
            minLongitude = maxLongitude = longitude;
            return;
        }
        minLatitude = Math.min(minLatitude, latitude);
        maxLatitude = Math.max(maxLatitude, latitude);
        minLongitude = Math.min(minLongitude, longitude);
        maxLongitude = Math.max(maxLongitude, longitude);
    }

    /** Widens every side by the given amount. */
    public void inflate(double amount) {
        minLatitude -= amount;
        minLongitude -= amount;
        maxLatitude += amount;
        maxLongitude += amount;
    }

    /** Moves the box, keeping its size, so that its centre is the point; an invalid point changes nothing. */
    public void setCenter(double latitude, double longitude) {
        if (!ScaledCoordinate.isValid(latitude, longitude)) {
            return;
        }
        double halfHeight = (maxLatitude - minLatitude) / 2.0d;
        double halfWidth = (maxLongitude - minLongitude) / 2.0d;
        minLatitude = latitude - halfHeight;
        maxLatitude = latitude + halfHeight;
        minLongitude = longitude - halfWidth;
        maxLongitude = longitude + halfWidth;
    }

    /** Orders the corners so that the minimum of each axis is not above its maximum. */
    public void normalize() {
        if (minLatitude > maxLatitude) {
            double t = minLatitude;
            minLatitude = maxLatitude;
            maxLatitude = t;
        }
        if (minLongitude > maxLongitude) {
            double t = minLongitude;
            minLongitude = maxLongitude;
            maxLongitude = t;
        }
    }

    public boolean contains(double latitude, double longitude) {
        return latitude >= minLatitude && latitude <= maxLatitude
            && longitude >= minLongitude && longitude <= maxLongitude;
    }

    public static boolean intersects(BoundingBox a, BoundingBox b) {
        return a.minLatitude <= b.maxLatitude && b.minLatitude <= a.maxLatitude
            && a.minLongitude <= b.maxLongitude && b.minLongitude <= a.maxLongitude;
    }
}
