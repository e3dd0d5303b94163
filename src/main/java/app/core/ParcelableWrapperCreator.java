/*
 * Rebuilds a TransferPreferencesParcel whose only content is a ParcelableStruct read from field 2;
 * unknown field ids are skipped until the header end.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableWrapperCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int headerEnd = ParcelReader.readHeader(parcel);
		// Remains null when field 2 is missing, so the wrapper is built around null.
		ParcelableStruct parceableStruct = null;
		while (parcel.dataPosition() < headerEnd) {
			int fieldHeader = ParcelReader.readFieldHeader(parcel);
			switch (ParcelReader.getFieldId(fieldHeader)) {
				case 2:
					parceableStruct = ParcelReader.<ParcelableStruct>readParcelable(parcel, fieldHeader, ParcelableStruct.CREATOR);
					break;
				default:
					ParcelReader.skipUnknownField(parcel, fieldHeader);
					break;
			}
		}
		ParcelReader.finishObjectHeader(parcel, headerEnd);
		return new TransferPreferencesParcel(parceableStruct);
	}

	@Override
	public final Object[] newArray(int i) {
		return new TransferPreferencesParcel[i];
	}
}
