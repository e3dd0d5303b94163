/*
 * Reads a CustomProperty back from a parcel. It loops over the field headers up to the object's
 * end, takes field 2 as a PropertyKey via PropertyKey.CREATOR and field 3 as a string, and skips
 * every other id.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class CustomPropertyKeyCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int i) {
        return new CustomProperty[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        String str = null;
        PropertyKey propertyKey = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 2:
                    propertyKey = ParcelReader.readParcelable(parcel, header, PropertyKey.CREATOR);
                    break;
                case 3:
                    str = ParcelReader.readString(parcel, header);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        // A missing field leaves its variable null, and a null key then reaches the constructor's
        // checkNotNull.
        return new CustomProperty(propertyKey, str);
    }
}
