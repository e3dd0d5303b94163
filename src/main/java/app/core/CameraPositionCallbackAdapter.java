/*
 * Forwards each camera position the callback receives, unchanged, to the held camera-change
 * listener, so listener code never has to deal with the callback type.
 */
package app.core;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraPositionCallbackAdapter extends CameraChangeCallback {
    private final MapWrapper.OnCameraChangeListener listener;

    public CameraPositionCallbackAdapter(MapWrapper wrapper, MapWrapper.OnCameraChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onCameraPosition(CameraPosition position) {
        this.listener.onCameraChange(position);
    }
}
