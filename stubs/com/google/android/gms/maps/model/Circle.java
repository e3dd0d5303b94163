// Stand-in for Google Maps (com.google.android.gms.maps.model.Circle), which no registry serves:
// a circle on the ground (radius in metres) that the map holds and draws.
package com.google.android.gms.maps.model;

public final class Circle {
    private final ShapeOwner owner;
    private LatLng center;
    private double radius;
    private float strokeWidth;
    private int strokeColor;
    private int fillColor;
    private float zIndex;

    public Circle(CircleOptions options, ShapeOwner owner) {
        if (options.center == null) {
            throw new IllegalArgumentException("no center set on the circle options");
        }
        this.owner = owner;
        this.center = options.center;
        this.radius = options.radius;
        this.strokeWidth = options.strokeWidth;
        this.strokeColor = options.strokeColor;
        this.fillColor = options.fillColor;
        this.zIndex = options.zIndex;
    }

    public void remove() {
        owner.removed(this);
    }

    public void setCenter(LatLng center) {
        this.center = center;
        owner.changed();
    }

    public LatLng getCenter() {
        return center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        owner.changed();
    }

    public double getRadius() {
        return radius;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
        owner.changed();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
        owner.changed();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
        owner.changed();
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        owner.changed();
    }

    public float getZIndex() {
        return zIndex;
    }
}
