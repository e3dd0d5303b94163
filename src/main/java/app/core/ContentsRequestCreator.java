/*
 * Rebuilds a DriveContentsParcel from a parcel by reading tagged fields until the end of the
 * object frame, taking a Contents from field 2 and a boolean from field 3.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.Contents;

public final class ContentsRequestCreator implements Parcelable.Creator {
    @Override
        public final Object createFromParcel(Parcel parcel) {
        int objectStart = ParcelReader.beginObject(parcel);
        Contents contents = null;
        boolean invitePending = false;
        // Fields may arrive in any order because each header's id picks the branch; a repeated id
        // overwrites the earlier value, and an absent one leaves null or false.
        while (parcel.dataPosition() < objectStart) {
            int fieldHeader = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(fieldHeader)) {
                case 2:
                    contents = ParcelReader.readParcelable(parcel, fieldHeader, Contents.CREATOR);
                    break;
                case 3:
                    invitePending = ParcelReader.readBoolean(parcel, fieldHeader);
                    break;
                default:
                    // Unknown ids are skipped rather than rejected, so parcels with extra fields
                    // still read.
                    ParcelReader.skipUnknownField(parcel, fieldHeader);
                    break;
            }
        }

            ParcelReader.finishObject(parcel, objectStart);
            DriveContentsParcel contentsParcel = new DriveContentsParcel(contents, invitePending);
            return contentsParcel;
    }

    @Override
        public final Object[] newArray(int size) {
            return new DriveContentsParcel[size];
    }
}
