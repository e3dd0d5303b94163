/*
 * Passes each map-click point, unchanged, from the click callback to the held listener. Nothing is
 * filtered or returned.
 */
package app.core;

import com.google.android.gms.maps.model.LatLng;

public final class LatLngCallbackAdapter extends OnMapClickListenerStub {
    private final MapWrapper.OnMapClickListener listener;

    public LatLngCallbackAdapter(MapWrapper wrapper, MapWrapper.OnMapClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onMapClick(LatLng point) {
        listener.onMapClick(point);
    }
}
