/*
 * Rebuilds a DriveIdListResult from a parcel by walking the object's tagged fields, collecting a
 * DataHolder, a list of DriveIds, a zza value and an overflow flag, then passing them to the
 * constructor in that order. newArray supplies typed arrays of the same result class.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.zza;

import java.util.ArrayList;

public final class DriveEntriesCreator implements Parcelable.Creator {
    @Override
        public final Object createFromParcel(Parcel parcel) {
        int objectStart = ParcelReader.beginObject(parcel);
        zza metadata = null;
        ArrayList<DriveId> driveIds = null;
        DataHolder dataHolder = null;
        boolean mOverflowed = false;
        // Any field absent from the parcel keeps its default, so the result can receive a null
        // holder, list or zza value and a false flag.
        while (parcel.dataPosition() < objectStart) {
            int fieldHeader = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(fieldHeader)) {
                case 2:
                    dataHolder = ParcelReader.readParcelable(parcel, fieldHeader, DataHolder.CREATOR);
                    break;

                case 3:
                    driveIds = ParcelReader.readTypedList(parcel, fieldHeader, DriveId.CREATOR);
                    break;

                case 4:
                    metadata = ParcelReader.readParcelable(parcel, fieldHeader, zza.CREATOR);
                    break;

                case 5:
                    mOverflowed = ParcelReader.readBoolean(parcel, fieldHeader);
                    break;

                default:
                    // Skipping unknown ids lets parcels that carry extra fields still be read.
                    ParcelReader.skipUnknownField(parcel, fieldHeader);
            }
        }

            ParcelReader.finishObject(parcel, objectStart);
            return new DriveIdListResult(dataHolder, driveIds, metadata, mOverflowed);
    }

    @Override
        public final Object[] newArray(int size) {
        return new DriveIdListResult[size];
    }
}
