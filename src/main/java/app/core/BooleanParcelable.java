/*
 * Carries one boolean across a Parcel as field 2 inside a header; BooleanParcelableCreator reads
 * the same field id back.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class BooleanParcelable extends AbstractSafeParcelable {
	public static final Parcelable.Creator<BooleanParcelable> CREATOR = new BooleanParcelableCreator();
	private final boolean value;

	public BooleanParcelable(boolean z) {
		this.value = z;
	}

	@Override
	public final void writeToParcel(Parcel parcel, int i) {
		// The position from beginHeader must be passed to finishHeader to close the object.
		int beginHeader = ParcelWriter.beginHeader(parcel);
		ParcelWriter.writeBoolean(parcel, 2, this.value);
		ParcelWriter.finishHeader(parcel, beginHeader);
	}
}
