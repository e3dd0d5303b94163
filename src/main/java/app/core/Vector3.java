package app.core;

/**
 * A vector in three dimensions, as the accelerometer reports gravity.
 */
public final class Vector3 {
    public double x;
    public double y;
    public double z;

    public Vector3() {
    }

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }
}
