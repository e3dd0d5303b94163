// Stand-in for Google Maps (com.google.android.gms.maps.OnMapReadyCallback), which no registry
// serves: told when the map of a MapView is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
