/*
 * Rebuilds a BooleanParcelable by reading fields until the header's end; unknown ids are skipped,
 * so a parcel holding field 3 and then field 2 still yields field 2's value.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class BooleanParcelableCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int headerEnd = ParcelReader.readHeader(parcel);
		// Stays false when field 2 is absent.
		boolean state = false;
		while (parcel.dataPosition() < headerEnd) {
			int fieldHeader = ParcelReader.readFieldHeader(parcel);
			switch (ParcelReader.getFieldId(fieldHeader)) {
				case 2:
					state = ParcelReader.readBoolean(parcel, fieldHeader);
					break;
				default:
					ParcelReader.skipUnknownField(parcel, fieldHeader);
					break;
			}
		}
		ParcelReader.finishObjectHeader(parcel, headerEnd);
		return new BooleanParcelable(state);
	}

	@Override
	public final Object[] newArray(int i) {
		return new BooleanParcelable[i];
	}
}
