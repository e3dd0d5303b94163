/*
 * Rebuilds a CameraPosition from a parcel in a tagged-field layout: the header gives the end
 * offset, each field is read according to its id, and the target and three floats then go to the
 * constructor.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraPositionCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int readHeader = ParcelReader.readHeader(parcel);
        LatLng latLng = null;
        float f = 0.0f;
        float f2 = 0.0f;
        float f3 = 0.0f;
        // Fields may arrive in any order, and a missing field keeps its default: null for the
        // target and 0.0 for each float.
        while (parcel.dataPosition() < readHeader) {
            int readFieldHeader = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(readFieldHeader)) {
                case 2:
                    latLng = ParcelReader.readParcelable(parcel, readFieldHeader, LatLng.CREATOR);
                    break;
                case 3:
                    f = ParcelReader.readFloat(parcel, readFieldHeader);
                    break;
                case 4:
                    f2 = ParcelReader.readFloat(parcel, readFieldHeader);
                    break;
                case 5:
                    f3 = ParcelReader.readFloat(parcel, readFieldHeader);
                    break;
                // An unknown id is skipped using the length in its field header, so a parcel
                // carrying extra field ids still parses.
                default:
                    ParcelReader.skipField(parcel, readFieldHeader);
                    break;
            }
        }
        ParcelReader.ensureEnd(parcel, readHeader);
        return new CameraPosition(latLng, f, f2, f3);
    }

    @Override
    public final Object[] newArray(int i) {
        // Typed array used for Parcelable array reads; every entry starts as null.
        return new CameraPosition[i];
    }

}
