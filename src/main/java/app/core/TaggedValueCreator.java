/*
 * Rebuilds a TaggedValue from a parcel laid out by TaggedValue.writeToParcel, reading tagged
 * fields in any order until the object's end position.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class TaggedValueCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int validateObjectHeader = ParcelUtils.readHeader(parcel);
        // A field that is absent keeps its default: time 0, a null label and version -1.
        long j = 0;
        String str = null;
        int i = -1;
        // readHeader returns the object's end offset, so the loop stops at that boundary and
        // leaves any following data alone.
        while (parcel.dataPosition() < validateObjectHeader) {
            int readHeader = ParcelUtils.readFieldHeader(parcel);
            switch (ParcelUtils.getFieldId(readHeader)) {
                case 2:
                    str = ParcelUtils.readString(parcel, readHeader);
                    break;
                case 3:
                    j = ParcelUtils.readLong(parcel, readHeader);
                    break;
                case 4:
                    i = ParcelUtils.readInt(parcel, readHeader);
                    break;
                default:
                    // Unknown ids are skipped, so a parcel carrying extra fields still parses.
                    ParcelUtils.skipUnknownField(parcel, readHeader);
                    break;
            }
        }
        // Confirms that reading stopped exactly at the object's end.
        ParcelUtils.checkEnd(parcel, validateObjectHeader);
        return new TaggedValue(str, j, i);
    }

    @Override
    public final Object[] newArray(int i) {
        return new TaggedValue[i];
    }
}
