// Stand-in for Google Maps (com.google.android.gms.maps.model.Marker), which no registry serves:
// a marker that the map holds and draws.
package com.google.android.gms.maps.model;

public final class Marker {
    private final ShapeOwner owner;
    private LatLng position;
    private final BitmapDescriptor icon;
    private float rotation;
    private final float alpha;
    private final float anchorU;
    private final float anchorV;
    private boolean visible;

    public Marker(MarkerOptions options, ShapeOwner owner) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position set on the marker options");
        }
        this.owner = owner;
        this.position = options.position;
        this.icon = options.icon;
        this.rotation = options.rotation;
        this.alpha = options.alpha;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.visible = options.visible;
    }

    public void remove() {
        owner.removed(this);
    }

    public void setPosition(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        position = latLng;
        owner.changed();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        owner.changed();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        owner.changed();
    }

    public float getRotation() {
        return rotation;
    }

    public float getAlpha() {
        return alpha;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }
}
