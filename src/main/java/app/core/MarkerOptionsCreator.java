/*
 * Rebuilds a MarkerOptions from a Parcel that holds a block of tagged fields. createFromParcel
 * reads the block header to learn where the block ends, then reads field headers one at a time and
 * dispatches on each field id. Any field that is absent keeps its default. ParcelReader does every
 * read, and finishHeader is called with the end position once the loop is done. newArray gives the
 * Parcelable framework typed arrays.
 */
package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public final class MarkerOptionsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // end is the parcel position where this object's block stops, and the loop must not read
        // past it.
        int end = ParcelReader.readHeader(parcel);
        // Each local starts at the value used when its field is missing: the info window anchor U
        // defaults to 0.5 and alpha to 1, while the other floats default to 0 and the flags to
        // false.
        LatLng position = null;
        String title = null;
        String snippet = null;
        IBinder iconBinder = null;
        float anchorU = 0.0F;
        float anchorV = 0.0F;
        boolean draggable = false;
        boolean visible = false;
        boolean flat = false;
        float rotation = 0.0F;
        float infoWindowAnchorU = 0.5F;
        float infoWindowAnchorV = 0.0F;
        float alpha = 1.0F;
        float zIndex = 0.0F;
        while (parcel.dataPosition() < end) {
            // The header is read once and used both by getFieldId and by the typed read that
            // follows, so it must come before either of them.
            int header = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 2:
                    position = ParcelReader.readParcelable(parcel, header, LatLng.CREATOR);
                    break;
                case 3:
                    title = ParcelReader.readString(parcel, header);
                    break;
                case 4:
                    snippet = ParcelReader.readString(parcel, header);
                    break;
                case 5:
                    iconBinder = ParcelReader.readBinder(parcel, header);
                    break;
                case 6:
                    anchorU = ParcelReader.readFloat(parcel, header);
                    break;
                case 7:
                    anchorV = ParcelReader.readFloat(parcel, header);
                    break;
                case 8:
                    draggable = ParcelReader.readBoolean(parcel, header);
                    break;
                case 9:
                    visible = ParcelReader.readBoolean(parcel, header);
                    break;
                case 10:
                    flat = ParcelReader.readBoolean(parcel, header);
                    break;
                case 11:
                    rotation = ParcelReader.readFloat(parcel, header);
                    break;
                case 12:
                    infoWindowAnchorU = ParcelReader.readFloat(parcel, header);
                    break;
                case 13:
                    infoWindowAnchorV = ParcelReader.readFloat(parcel, header);
                    break;
                case 14:
                    alpha = ParcelReader.readFloat(parcel, header);
                    break;
                case 15:
                    zIndex = ParcelReader.readFloat(parcel, header);
                    break;
                // Unknown field ids are skipped rather than rejected, so a parcel with extra
                // fields still decodes.
                default:
                    ParcelReader.skipField(parcel, header);
                    break;
            }
        }
        ParcelReader.finishHeader(parcel, end);
        // The argument order must match the constructor, because swapping two floats would still
        // compile but would put values in the wrong fields.
        return new MarkerOptions(position, title, snippet, iconBinder, anchorU, anchorV, draggable, visible, flat, rotation, infoWindowAnchorU, infoWindowAnchorV, alpha, zIndex);
    }

    @Override
    public final Object[] newArray(int size) {
        // Returns a MarkerOptions array, so callers get the concrete element type even though the
        // signature says Object[].
        return new MarkerOptions[size];
    }
}
