/*
 * Rebuilds a QueryRequest from a parcel by reading tagged fields 2 to 5 until the object's end
 * offset. newArray only allocates QueryRequest arrays for the platform.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.query.internal.FilterHolder;

public final class QueryCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Returns the end position of this object's data; fields are read until the parcel
        // position reaches it.
        int end = ParcelUtils.validateObjectHeader(parcel);
        DriveId driveId = null;
        String[] strArr = null;
        FilterHolder filterHolder = null;
        String str = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelUtils.readHeader(parcel);
            switch (ParcelUtils.getFieldId(header)) {
                case 2:
                    str = ParcelUtils.createString(parcel, header);
                    break;
                case 3:
                    strArr = ParcelUtils.createStringArray(parcel, header);
                    break;
                case 4:
                    driveId = ParcelUtils.createParcelable(parcel, header, DriveId.CREATOR);
                    break;
                case 5:
                    filterHolder = ParcelUtils.createParcelable(parcel, header, FilterHolder.CREATOR);
                    break;
                // Any other id, including 1, is skipped, so its value is dropped.
                default:
                    ParcelUtils.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Confirms that reading stopped exactly at the end offset.
        ParcelUtils.ensureAtEnd(parcel, end);
        // The constructor takes the string, the array, the id and the filter in that order, which
        // differs from the declaration order above; any missing field stays null.
        return new QueryRequest(str, strArr, driveId, filterHolder);
    }

    @Override
    public final Object[] newArray(int i) {
        return new QueryRequest[i];
    }
}
