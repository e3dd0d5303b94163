/*
 * Does spherical geometry on a unit sphere, with latitude and longitude in radians since the
 * trigonometric calls take them directly; distances are central angles, not lengths.
 */
package app.core;

public final class GeoCoordinate {
    public double latitude;
    public double longitude;

    static {
        new GeoCoordinate();
    }

    public GeoCoordinate() {
        // NaN marks a coordinate that has not been set.
        this.latitude = Double.NaN;
        this.longitude = Double.NaN;
    }

    public GeoCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public final GeoCoordinate destination(double meters, double bearing) {
        // The meters argument goes straight into sin and cos, so it acts as an angular distance in
        // radians, and bearing is in radians measured from north.
        double sinLat1 = Math.sin(this.latitude);
        double cosMeters = Math.cos(meters);
        double cosLat1 = Math.cos(this.latitude);
        double sinMeters = Math.sin(meters);
        double sinBearing = Math.sin(bearing);
        GeoCoordinate result = new GeoCoordinate();
        result.latitude = Math.asin((cosLat1 * sinMeters) * Math.cos(bearing) + (sinLat1 * cosMeters));
        result.longitude = this.longitude + Math.atan2(cosLat1 * (sinMeters * sinBearing), cosMeters - (Math.sin(result.latitude) * sinLat1));
        return result;
    }

    public final double distanceTo(GeoCoordinate other) {
        // Exact equality returns zero at once; otherwise the haversine term a lies in 0 to 1 and
        // the result is the central angle, from 0 to pi.
        if (other.latitude == this.latitude && other.longitude == this.longitude) {
            return 0.0d;
        }
        double a = Math.pow(Math.sin((other.latitude - this.latitude) / 2.0d), 2.0d) + ((Math.cos(this.latitude) * Math.cos(other.latitude)) * Math.pow(Math.sin((other.longitude - this.longitude) / 2.0d), 2.0d));
        return Math.atan2(Math.sqrt(a), Math.sqrt(1.0d - a)) * 2.0d;
    }

    public final double bearingTo(GeoCoordinate otherPoint) {
        // Returns the initial bearing in radians, from -pi to pi, measured from north toward east.
        return Math.atan2(Math.sin(otherPoint.longitude - this.longitude) * Math.cos(otherPoint.latitude), (Math.cos(this.latitude) * Math.sin(otherPoint.latitude)) - ((Math.sin(this.latitude) * Math.cos(otherPoint.latitude)) * Math.cos(otherPoint.longitude - this.longitude)));
    }
}
