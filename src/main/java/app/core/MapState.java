package app.core;

import android.os.Bundle;

/**
 * Stands in for a map that does not exist yet: it keeps what the presenters set (centre, zoom,
 * map type, scrolling, bounds) so that the real map can take it over through saveState once it
 * is ready.
 */
public final class MapState implements MapDelegate, MapApi {
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    private float zoomLevel = Float.NaN;
    private int mapType;
    private boolean mapTypeSet;
    private boolean scrollingEnabled = true;
    private BoundingBox bounds;
    private float padding;

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public float getZoomLevel() {
        return zoomLevel;
    }

    /** Zooms in one level (MapDelegate calls zooming in pause and zooming out resume). */
    @Override
    public void pause() {
        if (!Float.isNaN(zoomLevel)) {
            zoomLevel += 1.0f;
        }
    }

    @Override
    public void resume() {
        if (!Float.isNaN(zoomLevel)) {
            zoomLevel -= 1.0f;
        }
    }

    @Override
    public boolean isScrollingEnabled() {
        return scrollingEnabled;
    }

    @Override
    public void setScrollingEnabled(boolean enable) {
        scrollingEnabled = enable;
    }

    @Override
    public void panTo(double lat, double lng) {
        setCenter(lat, lng);
    }

    @Override
    public void animateTo(double lat, double lng, Runnable runnable) {
        setCenter(lat, lng);
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    public void setZoomLevel(float level) {
        zoomLevel = level;
    }

    /** A centre set later replaces bounds set before, as it would on a real map. */
    @Override
    public void setCenter(double lat, double lng) {
        latitude = lat;
        longitude = lng;
        bounds = null;
    }

    @Override
    public void setMapType(int typeNormal) {
        mapType = typeNormal;
        mapTypeSet = true;
    }

    @Override
    public void setBounds(BoundingBox boundingBox, float padding) {
        bounds = boundingBox;
        this.padding = padding;
    }

    @Override
    public void saveState(Bundle state) {
        DisplayUtil.SavedState.save(state, this);
        if (mapTypeSet) {
            state.putInt(DisplayUtil.SavedState.MAP_TYPE, mapType);
        }
        if (bounds != null) {
            state.putDoubleArray(DisplayUtil.SavedState.BOUNDS,
                new double[] {bounds.minLatitude, bounds.minLongitude, bounds.maxLatitude, bounds.maxLongitude});
            state.putFloat(DisplayUtil.SavedState.PADDING, padding);
        }
    }

    @Override
    public void restoreState(Bundle state) {
        DisplayUtil.SavedState.restore(state, this);
    }
}
