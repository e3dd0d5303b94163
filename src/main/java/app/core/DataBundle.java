/*
 * Parcelable pair of a Bundle (field 1) and a NamedVersion array (field 2), written inside one
 * header.
 */
package app.core;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class DataBundle extends AbstractSafeParcelable {
	public static final Parcelable.Creator<DataBundle> CREATOR = new BundleParcelCreator2();
	Bundle extras;
	NamedVersion[] items;

	/**
	 * Leaves both fields null; they are package-private, so same-package code can set them.
	 */
	public DataBundle() {
	}

	DataBundle(Bundle bundle, NamedVersion[] namedversionArr) {
		this.extras = bundle;
		this.items = namedversionArr;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		int headerPos = ParcelWriter.beginHeader(dest);
		ParcelWriter.writeBundle(dest, 1, this.extras, false);
		// The write flags are passed on to each array element.
		ParcelWriter.writeTypedArray(dest, 2, this.items, flags, false);
		ParcelWriter.finishHeader(dest, headerPos);
	}
}
