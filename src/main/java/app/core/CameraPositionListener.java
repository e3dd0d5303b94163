/*
 * Binder-style interface whose single method hands a CameraPosition to the implementer.
 */
package app.core;

import android.os.IInterface;

import com.google.android.gms.maps.model.CameraPosition;

public interface CameraPositionListener extends IInterface {
    void onCameraPositionChanged(CameraPosition cameraPosition);
}
