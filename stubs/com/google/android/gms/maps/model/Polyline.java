// Stand-in for Google Maps (com.google.android.gms.maps.model.Polyline), which no registry
// serves: a line that the map holds and draws.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final ShapeOwner owner;
    private List<LatLng> points;
    private float width;
    private int color;
    private float zIndex;

    public Polyline(PolylineOptions options, ShapeOwner owner) {
        this.owner = owner;
        this.points = new ArrayList<>(options.points);
        this.width = options.width;
        this.color = options.color;
        this.zIndex = options.zIndex;
    }

    public void remove() {
        owner.removed(this);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        owner.changed();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setWidth(float width) {
        this.width = width;
        owner.changed();
    }

    public float getWidth() {
        return width;
    }

    public void setColor(int color) {
        this.color = color;
        owner.changed();
    }

    public int getColor() {
        return color;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        owner.changed();
    }

    public float getZIndex() {
        return zIndex;
    }
}
