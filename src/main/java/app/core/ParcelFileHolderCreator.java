/*
 * Rebuilds a ParcelableHandle from a header-framed parcel. Field 2 is a ParcelFileDescriptor,
 * field 3 a strong binder and field 4 a string, and they may come in any order; other ids are
 * skipped.
 */
package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

public final class ParcelFileHolderCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		// Each of the three values stays null if its field is absent.
		String str = null;
		int headerEnd = ParcelReader.readHeader(parcel);
		ParcelFileDescriptor pfd = null;
		IBinder binder = null;
		while (parcel.dataPosition() < headerEnd) {
			int fieldHeader = ParcelReader.readFieldHeader(parcel);
			switch (ParcelReader.getFieldId(fieldHeader)) {
				case 2:
					pfd = ParcelReader.<ParcelFileDescriptor>readParcelable(parcel, fieldHeader, ParcelFileDescriptor.CREATOR);
					break;
				case 3:
					binder = ParcelReader.readStrongBinder(parcel, fieldHeader);
					break;
				case 4:
					str = ParcelReader.readString(parcel, fieldHeader);
					break;
				default:
					ParcelReader.skipUnknownField(parcel, fieldHeader);
					break;
			}
		}
		// finishObjectHeader receives the same end position computed by readHeader.
		ParcelReader.finishObjectHeader(parcel, headerEnd);
		return new ParcelableHandle(pfd, binder, str);
	}

	@Override
	public final Object[] newArray(int i) {
		return new ParcelableHandle[i];
	}
}
