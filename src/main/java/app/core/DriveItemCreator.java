/*
 * Rebuilds a DriveItem from a parcel written as tagged fields. The object header gives the end
 * position, and the loop reads one field header at a time. It dispatches on field ids 2 to 6 and
 * skips any other id. Fields that are missing stay null, or 0 for the int.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.DriveId;

public final class DriveItemCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(final Parcel parcel) {
        // The value returned is the parcel position where this object's data ends, which bounds
        // the loop below.
        final int end = ParcelReader.readObjectHeader(parcel);
        DriveId driveId = null;
        int intValue = 0;
        SpaceResult spaceResult = null;
        DrivePermissions permissions = null;
        IntParcel intParcel = null;
        while (parcel.dataPosition() < end) {
            final int header = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 2: {
                    driveId = ParcelReader.readParcelable(parcel, header, DriveId.CREATOR);
                    continue;
                }
                case 3: {
                    intValue = ParcelReader.readInt(parcel, header);
                    continue;
                }
                case 4: {
                    spaceResult = ParcelReader.readParcelable(parcel, header, SpaceResult.CREATOR);
                    continue;
                }
                case 5: {
                    permissions = ParcelReader.readParcelable(parcel, header, DrivePermissions.CREATOR);
                    continue;
                }
                case 6: {
                    intParcel = ParcelReader.readParcelable(parcel, header, IntParcel.CREATOR);
                    continue;
                }
                default: {
                    // An unknown id is skipped by its length in the header, so data with extra
                    // fields still parses.
                    ParcelReader.skipField(parcel, header);
                    continue;
                }
            }
        }
        // Checks that the loop stopped exactly at the end position and did not read past it.
        ParcelReader.ensureAtEnd(parcel, end);
        return new DriveItem(driveId, intValue, spaceResult, permissions, intParcel);
    }

    @Override
    public final Object[] newArray(final int n) {
        return new DriveItem[n];
    }
}
