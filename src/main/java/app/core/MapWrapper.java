package app.core;

import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Wraps a MapDelegate3. Every call is a remote call, and a RemoteException is rethrown unchecked
 * as ParcelUtils.RemoteWrapperException.
 */
public final class MapWrapper {
    public final MapDelegate3 delegate;
    private UiSettings uiSettings;

    public MapWrapper(MapDelegate3 map) {
        super();
        // Rejecting null here lets the methods below use delegate without checks.
        if (map == null) {
            throw new NullPointerException("null reference");
        }
        this.delegate = (MapDelegate3) map;
    }

    /**
     * Animates the camera with the given update over 250 ms and reports the end or
     * cancellation of the animation to the callback.
     */
    public final void moveCamera(CameraUpdate update, CancelableCallback callback) {
        try {
            // The duration is fixed at 250 ms. The callback must not be null, because the adapter
            // calls it without a check.
            delegate.animateCamera(update.remote, 250, new CancelableCallbackAdapter(callback));
        } catch (RemoteException e) {
            throw new ParcelUtils.RemoteWrapperException(e);
        }
    }

    /**
     * Passes the animation callbacks on to the wrapped client callback.
     */
    static final class CancelableCallbackAdapter extends CancelableCallbackStub {
        private final CancelableCallback callback;

        /**
         * Holds the client callback for the lifetime of one animation.
         */
        CancelableCallbackAdapter(CancelableCallback callback) {
            this.callback = callback;
        }

        /**
         * Called when the animation is canceled.
         */
        @Override
        public final void onCancel() {
            this.callback.onCancel();
        }

        /**
         * Called when the animation is complete.
         */
        @Override
        public final void onFinish() {
            this.callback.onFinish();
        }
    }

    public interface CancelableCallback {

        public void onCancel();

        void onFinish();
    }

    /**
     * A callback interface for when the user taps a marker.
     */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(MapItemWrapper marker);
    }

    /**
     * Adds a circle to this map.
     *
     * @param options settings for the circle
     * @return handle of the added circle
     */
    public final RemoteHandle addCircle(CircleOptions options) {
        try {
            return new RemoteHandle(delegate.addGroundOverlay(options));
        } catch (RemoteException e) {
            throw new ParcelUtils.RemoteWrapperException(e);
        }
    }

    /**
     * Adds a marker to this map.
     *
     * @param options settings for the marker
     * @return reference to the marker, or null if none was created
     */
    public final MapItemWrapper addMarker(MarkerOptions options) {
        try {
            MarkerBinder binder = delegate.addCircle(options);
            // A null binder gives null, not a wrapper around null.
            return binder != null ? new MapItemWrapper(binder) : null;
        } catch (RemoteException e) {
            throw new ParcelUtils.RemoteWrapperException(e);
        }
    }

    /**
     * Adds a polyline to the map.
     *
     * @param options settings for the polyline
     * @return reference to the polyline
     */
    public final Polyline addPolyline(MarkerOptions2 options) {
        try {
            return new Polyline(delegate.addMarker(options));
        } catch (RemoteException e) {
            throw new ParcelUtils.RemoteWrapperException(e);
        }
    }

    /**
     * Adds a polygon to the map.
     *
     * @param options settings for the polygon
     * @return reference to the polygon
     */
    public final PolylineHandle addPolygon(LinePathOptions options) {
        try {
            return new PolylineHandle(delegate.addPolygon(options));
        } catch (RemoteException e) {
            throw new ParcelUtils.RemoteWrapperException(e);
        }
    }

    /**
     * Returns the current camera position.
     */
    public final CameraPosition getCameraPosition() {
        try {
            return delegate.getCameraPosition();
        } catch (RemoteException e) {
            throw new ParcelUtils.RemoteWrapperException(e);
        }
    }

    /**
     * Gets the user interface settings, created on first use.
     */
    public final UiSettings getUiSettings() {
        UiSettings uiSettings0;
        try {
            // Only the first call makes the remote request. If it throws, the field stays null and
            // the next call tries again.
            if (uiSettings == null) {
                uiSettings = new UiSettings(delegate.getUiSettings());
            }
            uiSettings0 = uiSettings;
            return uiSettings0;
        } catch (RemoteException e) {
            throw new ParcelUtils.RemoteWrapperException(e);
        }
    }

    /**
     * Adds a tile overlay to the map.
     *
     * @param options settings for the tile overlay
     * @return the added tile overlay, or null if none was created
     */
    public final TileOverlay addTileOverlay(TileOverlayOptions options) {
        try {
            TileOverlayDelegate tileOverlay = delegate.addTileOverlay(options);
            return tileOverlay != null ? new TileOverlay(tileOverlay) : null;
        } catch (RemoteException e) {
            throw new ParcelUtils.RemoteWrapperException(e);
        }
    }

    /**
     * A callback interface that notifies the client when the camera changes.
     */
    @Deprecated
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /**
     * A callback interface that notifies the client when the user taps on the map.
     */
    public interface OnMapClickListener {
        /**
         * Client listener method for the {@link OnMapClickListener}.
         */
        void onMapClick(LatLng point);
    }
    
}
