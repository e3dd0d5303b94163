package app.core;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Interface for a map delegate.
 */
public interface MapDelegate3 extends IInterface {

    /**
     * Returns the current camera position.
     * @return The current camera position.
     */
    CameraPosition getCameraPosition() throws RemoteException;

    void setLocationSource(CameraPositionListener listener) throws RemoteException;

    FlagService getUiSettings() throws RemoteException;

    void animateCamera(RemoteObjectHandle cameraUpdate, int durationMs, ResultCallback8 callback) throws RemoteException;

    void setOnCameraMoveListener(RemoteObjectHandle listener) throws RemoteException;

    OverlayDelegate addGroundOverlay(GroundOverlaySpec circleOptions) throws RemoteException;

    /**
     * Sets the type of the map to be drawn.
     * @param mapType The type of the map.
     */
    void setMapType(int mapType) throws RemoteException;

    /**
     * Sets the listener that receives map locations.
     * @param listener The listener.
     */
    void setOnMapClickListener(LatLngListener listener) throws RemoteException;

    MarkerDelegate addMarker(MarkerOptions2 markerOptions) throws RemoteException;

    void setOnMarkerClickListener(DriveResultCallbackApi listener) throws RemoteException;

    void setOnCameraChangeListener(RemoteObjectHandle listener) throws RemoteException;

    MarkerBinder addCircle(CircleSpec circleOptions) throws RemoteException;

    PolygonDelegateApi addPolygon(LinePathOptions polygonOptions) throws RemoteException;

    TileOverlayDelegate addTileOverlay(TileOverlaySpec tileOverlayOptions) throws RemoteException;

}
