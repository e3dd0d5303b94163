/*
 * Rebuilds a CircleOptions from a tagged-field parcel: it reads field ids 2 to 10 in any order
 * until the end offset from the header, skips unknown ids, and passes the values to the
 * constructor in field-id order.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public final class CircleCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int readHeader = ParcelReader.readHeader(parcel);
        // Defaults used when a field id is absent: 0 or 0.0 for numbers, false for both flags, and
        // null for the centre and for the list.
        double readDouble = 0.0;
        LatLng readParcelable = null;
        boolean readBoolean = false;
        boolean readBoolean2 = false;
        ArrayList readTypedList = null;
        float readFloat = 0.0f;
        int readInt = 0;
        int readInt2 = 0;
        float readFloat2 = 0.0f;
        while (parcel.dataPosition() < readHeader) {
            int readFieldHeader = ParcelReader.readFieldHeader(parcel);
            // The variable names do not follow the field order: field 4 goes to readFloat2 and
            // field 7 to readFloat. The constructor call below still passes every value in
            // field-id order, so field 4 is the third argument and field 7 the sixth.
            switch (ParcelReader.getFieldId(readFieldHeader)) {
                case 2:
                    readParcelable = ParcelReader.readParcelable(parcel, readFieldHeader, LatLng.CREATOR);
                    break;
                case 3:
                    readDouble = ParcelReader.readDouble(parcel, readFieldHeader);
                    break;
                case 4:
                    readFloat2 = ParcelReader.readFloat(parcel, readFieldHeader);
                    break;
                case 5:
                    readInt = ParcelReader.readInt(parcel, readFieldHeader);
                    break;
                case 6:
                    readInt2 = ParcelReader.readInt(parcel, readFieldHeader);
                    break;
                case 7:
                    readFloat = ParcelReader.readFloat(parcel, readFieldHeader);
                    break;
                case 8:
                    readBoolean = ParcelReader.readBoolean(parcel, readFieldHeader);
                    break;
                case 9:
                    readBoolean2 = ParcelReader.readBoolean(parcel, readFieldHeader);
                    break;
                case 10:
                    // Field 10 is a list of ParcelValue objects, each built by its own CREATOR;
                    // when the field is absent the options get null rather than an empty list.
                    readTypedList = ParcelReader.readTypedList(parcel, readFieldHeader, ParcelValue.CREATOR);
                    break;
                default:
                    // Unknown ids are skipped by their header length, so a parcel with extra
                    // fields still parses.
                    ParcelReader.skipField(parcel, readFieldHeader);
                    break;
            }
        }
        ParcelReader.ensureEnd(parcel, readHeader);
        return new CircleOptions(readParcelable, readDouble, readFloat2, readInt, readInt2, readFloat, readBoolean, readBoolean2, readTypedList);
    }

    @Override
    public final Object[] newArray(int i) {
        return new CircleOptions[i];
    }

}
