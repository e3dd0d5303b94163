/*
 * Rebuilds a DriveContents2 from a parcel of tagged fields, reading fields 2 and 3 as ints and
 * field 4 as a boolean, and skipping all others.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class StatusCreator2 implements Parcelable.Creator {
    public StatusCreator2() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelUtils.beginHeader(parcel);
        // Fields missing from the parcel keep these defaults; for example, a parcel with only
        // field 3 = 5 gives DriveContents2(0, 5, false).
        boolean flag = false;
        int in = 0;
        int an = 0;

        while(parcel.dataPosition() < end) {
            int par = ParcelUtils.readFieldHeader(parcel);
            switch(ParcelUtils.getFieldId(par)) {
                case 2:
                    in = ParcelUtils.readInt(parcel, par);
                    break;
                case 3:
                    an = ParcelUtils.readInt(parcel, par);
                    break;
                case 4:
                    flag = ParcelUtils.readBoolean(parcel, par);
                    break;
                default:
                    // Skipping unknown ids lets parcels that carry extra fields still be read.
                    ParcelUtils.skipField(parcel, par);
            }
        }

        ParcelUtils.endHeader(parcel, end);
        return new DriveContents2(in, an, flag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new DriveContents2[size];
    }
}
