/*
 * Rebuilds a metadata-bundle holder from a parcel. It walks the field headers up to the object's
 * end offset, keeps field 1 as the bundle and skips every other field.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.metadata.internal.MetadataBundle;

public final class DriveMetadataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int readObjectEnd = ParcelUtils.readObjectEnd(parcel);
        // Stays null if the parcel has no field 1, and in that case the holder is built around
        // null.
        MetadataBundle metadataBundle = null;
        while (parcel.dataPosition() < readObjectEnd) {
            int readHeader = ParcelUtils.readHeader(parcel);
            switch (ParcelUtils.getFieldId(readHeader)) {
                case 1:
                    metadataBundle = ParcelUtils.readParcelable(parcel, readHeader, MetadataBundle.CREATOR);
                    break;
                default:
                    ParcelUtils.skipField(parcel, readHeader);
                    break;
            }
        }
        ParcelUtils.finishObject(parcel, readObjectEnd);
        return new MetadataBundleHolder(metadataBundle);
    }

    @Override
    public final Object[] newArray(int i) {
        // Builds a typed array of holders, which Parcelable.Creator uses for parcelled arrays.
        return new MetadataBundleHolder[i];
    }
}
