/*
 * Rebuilds an AppVisibleCustomProperties from a parcel. It walks the field headers inside the
 * object header and collects field 2 as a typed list of CustomProperty, read with
 * CustomProperty.CREATOR.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.metadata.internal.AppVisibleCustomProperties;

import java.util.ArrayList;

public final class AppVisibleCustomPropertiesCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int i) {
        return new AppVisibleCustomProperties[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Returns the position where this object's fields end, and the loop below reads fields
        // until the parcel reaches it.
        int end = ParcelReader.validateObjectHeader(parcel);
        ArrayList arrayList = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 2:
                    arrayList = ParcelReader.readTypedList(parcel, header, CustomProperty.CREATOR);
                    break;
                default:
                    // Any field id other than 2 is skipped using its header, so a parcel carrying
                    // extra fields still parses.
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        // If field 2 never appears, the list stays null and null is what the constructor receives.
        return new AppVisibleCustomProperties(arrayList);
    }
}
