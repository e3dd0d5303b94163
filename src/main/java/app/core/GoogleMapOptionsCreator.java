/*
 * Rebuilds GoogleMapOptions from a parcel. Each field header carries an id, and the loop reads
 * headers until the object's end offset, storing each value in the local for that id. All the
 * locals are then passed to the GoogleMapOptions constructor in a single call. Fields absent from
 * the parcel keep their starting values.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class GoogleMapOptionsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int readObjectEnd = ParcelUtils.readObjectEnd(parcel);
        // The byte options start at -1 and keep that value when their field is missing. The
        // constructor receives the raw byte, not a boolean.
        byte zOrderOnTop = -1;
        byte useViewLifecycle = -1;
        int mapType = 0;
        CameraPosition cameraPosition = null;
        byte zoomControlsEnabled = -1;
        byte compassEnabled = -1;
        byte scrollGesturesEnabled = -1;
        byte zoomGesturesEnabled = -1;
        byte tiltGesturesEnabled = -1;
        byte rotateGesturesEnabled = -1;
        byte liteMode = -1;
        byte mapToolbarEnabled = -1;
        byte ambientEnabled = -1;
        // The zoom limits and bounds start as null, so a parcel without ids 16 to 18 yields null
        // arguments rather than zero.
        Float minZoom = null;
        Float maxZoom = null;
        LatLngBounds latLngBounds = null;
        // Fields may arrive in any order. Each id overwrites its local, so a repeated id keeps the
        // last value read.
        while (parcel.dataPosition() < readObjectEnd) {
            int readHeader = ParcelUtils.readHeader(parcel);
            switch (ParcelUtils.getFieldId(readHeader)) {
                case 2:
                    zOrderOnTop = ParcelUtils.readByte(parcel, readHeader);
                    break;
                case 3:
                    useViewLifecycle = ParcelUtils.readByte(parcel, readHeader);
                    break;
                case 4:
                    // The map type stays 0 when id 4 is absent.
                    mapType = ParcelUtils.readInt(parcel, readHeader);
                    break;
                case 5:
                    cameraPosition = ParcelUtils.readParcelable(parcel, readHeader, CameraPosition.CREATOR);
                    break;
                case 6:
                    zoomControlsEnabled = ParcelUtils.readByte(parcel, readHeader);
                    break;
                case 7:
                    compassEnabled = ParcelUtils.readByte(parcel, readHeader);
                    break;
                case 8:
                    scrollGesturesEnabled = ParcelUtils.readByte(parcel, readHeader);
                    break;
                case 9:
                    zoomGesturesEnabled = ParcelUtils.readByte(parcel, readHeader);
                    break;
                case 10:
                    tiltGesturesEnabled = ParcelUtils.readByte(parcel, readHeader);
                    break;
                case 11:
                    rotateGesturesEnabled = ParcelUtils.readByte(parcel, readHeader);
                    break;
                case 12:
                    liteMode = ParcelUtils.readByte(parcel, readHeader);
                    break;
                case 14:
                    mapToolbarEnabled = ParcelUtils.readByte(parcel, readHeader);
                    break;
                case 15:
                    ambientEnabled = ParcelUtils.readByte(parcel, readHeader);
                    break;
                case 16:
                    minZoom = ParcelUtils.readFloat(parcel, readHeader);
                    break;
                case 17:
                    maxZoom = ParcelUtils.readFloat(parcel, readHeader);
                    break;
                case 18:
                    latLngBounds = ParcelUtils.readParcelable(parcel, readHeader, LatLngBounds.CREATOR);
                    break;
                // Any id not listed, such as 13 or anything above 18, is skipped so that later
                // fields are still read from the right position.
                default:
                    ParcelUtils.skipField(parcel, readHeader);
                    break;
            }
        }
        ParcelUtils.finishObject(parcel, readObjectEnd);
        // The argument order follows the constructor's parameters, not the field ids. For example,
        // mapType, read from id 4, is the third argument.
        return new GoogleMapOptions(zOrderOnTop, useViewLifecycle, mapType, cameraPosition, zoomControlsEnabled, compassEnabled, scrollGesturesEnabled, zoomGesturesEnabled, tiltGesturesEnabled, rotateGesturesEnabled, liteMode, mapToolbarEnabled, ambientEnabled, minZoom, maxZoom, latLngBounds);
    }

    @Override
    public final Object[] newArray(int i) {
        return new GoogleMapOptions[i];
    }
}
