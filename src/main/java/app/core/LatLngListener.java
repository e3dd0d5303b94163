package app.core;

import android.os.IInterface;

import com.google.android.gms.maps.model.LatLng;

/**
 * Listener that receives a location on the map.
 **/
public interface LatLngListener extends IInterface {

    /**
     * Notifies the listener of the given location.
     * @param latLng The location.
     */
    void onMapClick(LatLng latLng);

}
