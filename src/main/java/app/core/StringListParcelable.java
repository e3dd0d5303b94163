/*
 * Parcelable holding a list of strings, written as field 2 inside one header; the list reference
 * is stored as given.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class StringListParcelable extends AbstractSafeParcelable {
	public static final Parcelable.Creator<StringListParcelable> CREATOR = new StringListCreator();
	private final List<String> stringList;

	/**
	 * Package-private, so only same-package code can construct it.
	 */
	StringListParcelable(List<String> stringList) {
		this.stringList = stringList;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		int headerPos = ParcelWriter.beginHeader(dest);
		ParcelWriter.writeStringList(dest, 2, this.stringList, false);
		ParcelWriter.finishHeader(dest, headerPos);
	}
}
