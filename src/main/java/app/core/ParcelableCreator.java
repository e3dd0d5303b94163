/*
 * Rebuilds a ParcelableValue from a parcel stored as tagged fields. The header read gives the end
 * position, and the loop reads fields until it reaches it: field 1 as an int, field 2 as an
 * AccountInfo, and any other id is skipped. newArray supplies typed arrays of the same class.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int size = ParcelReader.readHeader(in);
        // A field missing from the parcel keeps its default here, 0 or null.
        int eventType = 0;
        AccountInfo syncMode = null;
        while (in.dataPosition() < size) {
            int fieldHeader = ParcelReader.readFieldHeader(in);

            switch (ParcelReader.getFieldId(fieldHeader)) {
                case 1:
                    eventType = ParcelReader.readInt(in, fieldHeader);
                    break;
                case 2:
                    syncMode = ParcelReader.readParcelable(
                            in, fieldHeader, AccountInfo.CREATOR);
                    break;
                default:
                    ParcelReader.skipUnknownField(in, fieldHeader);
                    break;
            }
        }
        // Checks the final read position against the end given by the header.
        ParcelReader.validateEnd(in, size);
        return new ParcelableValue(eventType, syncMode);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ParcelableValue[size];
    }
}
