/*
 * Reads a parcelled object that carries no fields of interest. Every header up to the end offset
 * is read and skipped, and then a new empty instance is returned.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class EmptyParcelableCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int readObjectEnd = ParcelUtils.readObjectEnd(parcel);
        while (parcel.dataPosition() < readObjectEnd) {
            int readHeader = ParcelUtils.readHeader(parcel);
            ParcelUtils.getFieldId(readHeader);
            ParcelUtils.skipField(parcel, readHeader);
        }
        ParcelUtils.finishObject(parcel, readObjectEnd);
        return new EmptyParcelable();
    }

    @Override
    public final Object[] newArray(int i) {
        return new EmptyParcelable[i];
    }
}
