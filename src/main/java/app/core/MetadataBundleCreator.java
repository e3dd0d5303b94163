/*
 * Restores a MetadataBundleParcel from a parcel: field 2 is built with MetadataBundle.CREATOR,
 * every other field is skipped by its header, and reading stops at the end offset from the header
 * check.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.metadata.internal.MetadataBundle;

public final class MetadataBundleCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelUtils.validateObjectHeader(parcel);
        MetadataBundle metadataBundle = null;
        // Without field 2 the returned wrapper holds null; a repeated field 2 leaves the last one
        // read.
        while (parcel.dataPosition() < end) {
            int header = ParcelUtils.readHeader(parcel);
            switch (ParcelUtils.getFieldId(header)) {
                case 2:
                    metadataBundle = ParcelUtils.createParcelable(parcel, header, MetadataBundle.CREATOR);
                    break;
                default:
                    ParcelUtils.skipUnknownField(parcel, header);
                    break;
            }
        }
        ParcelUtils.ensureAtEnd(parcel, end);
        return new MetadataBundleParcel(metadataBundle);
    }

    @Override
    public final Object[] newArray(int i) {
        return new MetadataBundleParcel[i];
    }
}
