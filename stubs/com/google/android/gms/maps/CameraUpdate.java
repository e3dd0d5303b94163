// Stand-in for Google Maps (com.google.android.gms.maps.CameraUpdate), which no registry serves:
// a camera move that the map applies to its current position and view size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    enum Kind { ZOOM_BY, ZOOM_TO, LAT_LNG, LAT_LNG_ZOOM, BOUNDS }

    private final Kind kind;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(Kind kind, LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.kind = kind;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /** The camera position after this update; tileSize is the world width in pixels at zoom 0. */
    CameraPosition apply(CameraPosition current, double tileSize) {
        switch (kind) {
            case ZOOM_BY:
                return new CameraPosition(current.target, clampZoom(current.zoom + zoom), current.tilt, current.bearing);
            case ZOOM_TO:
                return new CameraPosition(current.target, clampZoom(zoom), current.tilt, current.bearing);
            case LAT_LNG:
                return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
            case LAT_LNG_ZOOM:
                return new CameraPosition(target, clampZoom(zoom), current.tilt, current.bearing);
            default: {
                // The highest zoom at which the box fits in the given size less the padding.
                double west = bounds.southwest.longitude;
                double east = bounds.northeast.longitude;
                double spanX = (east >= west ? east - west : east - west + 360.0d) / 360.0d;
                double spanY = Math.abs(GoogleMap.mercatorY(bounds.southwest.latitude) - GoogleMap.mercatorY(bounds.northeast.latitude));
                double zoomX = spanX > 0 ? log2((width - 2.0d * padding) / (spanX * tileSize)) : GoogleMap.MAX_ZOOM;
                double zoomY = spanY > 0 ? log2((height - 2.0d * padding) / (spanY * tileSize)) : GoogleMap.MAX_ZOOM;
                double midY = (GoogleMap.mercatorY(bounds.southwest.latitude) + GoogleMap.mercatorY(bounds.northeast.latitude)) / 2.0d;
                LatLng center = new LatLng(GoogleMap.latitudeOf(midY), bounds.getCenter().longitude);
                return new CameraPosition(center, clampZoom((float) Math.min(zoomX, zoomY)), current.tilt, current.bearing);
            }
        }
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0d);
    }

    private static float clampZoom(float zoom) {
        if (Float.isNaN(zoom)) {
            return GoogleMap.MIN_ZOOM;
        }
        return Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom));
    }
}
