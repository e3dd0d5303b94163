package app.core;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ResultCreator implements Parcelable.Creator {
	@Override
	public final Object[] newArray(int size) {
		// Arrays are typed as AccountResolution.
		return new AccountResolution[size];
	}

	@Override
	public final Object createFromParcel(Parcel parcel) {
		int v = 0;
		int statusCode = 0;
		Intent signInIntent = null;
		// Reads tagged fields up to the end given by the header. Unknown ids are skipped, and
		// absent fields stay 0 or null.
		int pos = ParcelUtils.readHeaderEnd(parcel);
		while (parcel.dataPosition() < pos) {
			int param = ParcelUtils.readFieldHeader(parcel);
			switch (ParcelUtils.fieldId(param)) {
				case 1:
					v = ParcelUtils.readInt(parcel, param);
					break;
				case 2:
					statusCode = ParcelUtils.readInt(parcel, param);
					break;
				case 3:
					signInIntent = ParcelUtils.readParcelable(parcel, param, Intent.CREATOR);
					break;
				default:
					ParcelUtils.skipField(parcel, param);
			}
		}
		ParcelUtils.checkEnd(parcel, pos);
		return new AccountResolution(v, statusCode, signInIntent);
	}
}
