/*
 * Reads a DataHolderParcel back from a parcel by walking field headers up to the end offset from
 * the header check, building field 2 with DataHolder.CREATOR and passing any other field to the
 * skip helper.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.data.DataHolder;

public final class DataHolderCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelUtils.validateObjectHeader(parcel);
        DataHolder dataHolder = null;
        // A parcel without field 2 yields a wrapper around null.
        while (parcel.dataPosition() < end) {
            int header = ParcelUtils.readHeader(parcel);
            switch (ParcelUtils.getFieldId(header)) {
                case 2:
                    dataHolder = ParcelUtils.createParcelable(parcel, header, DataHolder.CREATOR);
                    break;
                default:
                    ParcelUtils.skipUnknownField(parcel, header);
                    break;
            }
        }
        ParcelUtils.ensureAtEnd(parcel, end);
        return new DataHolderParcel(dataHolder);
    }

    @Override
    public final Object[] newArray(int i) {
        return new DataHolderParcel[i];
    }
}
