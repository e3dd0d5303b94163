/*
 * Parcelable creator that rebuilds a DriveIdBundle from a parcel written as a header-delimited
 * object of numbered fields. Field 2 is read as a DriveId and field 3 as a MetadataBundle.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.metadata.internal.MetadataBundle;

public final class DriveIdBundleCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int i) {
        return new DriveIdBundle[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelUtils.beginObjectHeader(parcel);
        MetadataBundle metadataBundle = null;
        DriveId driveId = null;
        // Fields may come in any order and unknown ids are skipped; an absent field leaves its
        // value null in the resulting bundle.
        while (parcel.dataPosition() < end) {
            int readHeader = ParcelUtils.readHeader(parcel);
            switch (ParcelUtils.getFieldId(readHeader)) {
                case 2:
                    driveId = ParcelUtils.readParcelable(parcel, readHeader, DriveId.CREATOR);
                    break;
                case 3:
                    metadataBundle = ParcelUtils.readParcelable(parcel, readHeader, MetadataBundle.CREATOR);
                    break;
                default:
                    ParcelUtils.skipUnknownField(parcel, readHeader);
                    break;
            }
        }
        ParcelUtils.finishObjectHeader(parcel, end);
        return new DriveIdBundle(driveId, metadataBundle);
    }
}
