/*
 * Rebuilds a MetadataWrapper from a parcel laid out as a header followed by numbered fields, read
 * through ParcelReader. Field 1 becomes the FilterOperator and field 2 the MetadataBundle, and any
 * other field id is skipped. newArray completes the Parcelable.Creator contract with typed
 * MetadataWrapper arrays.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.metadata.internal.MetadataBundle;

public final class BundleParcelCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int header = ParcelReader.readHeader(parcel);
        FilterOperator filter = null;
        MetadataBundle contents = null;
        // Fields are read until the data position reaches the value readHeader returned; a field
        // absent from the parcel leaves its variable null, so the wrapper can hold nulls.
        while (parcel.dataPosition() < header) {
            int fieldHeader = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(fieldHeader)) {
                case 1:
                    filter = ParcelReader.readParcelable(parcel, fieldHeader, FilterOperator.CREATOR);
                    break;
                case 2:
                    contents = ParcelReader.readParcelable(parcel, fieldHeader, MetadataBundle.CREATOR);
                    break;
                default:
                    ParcelReader.skipField(parcel, fieldHeader);
            }
        }
        ParcelReader.finishHeader(parcel, header);
        return new MetadataWrapper<>(filter, contents);
    }

    @Override
    public final Object[] newArray(int size) {
        return new MetadataWrapper[size];
    }
}
