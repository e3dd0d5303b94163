/*
 * Parcelable that holds one int. It writes the int as field 2 inside a header.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class IntParcel extends AbstractSafeParcelable {
    public static final Parcelable.Creator<IntParcel> CREATOR = new IntParcelCreator();
    private final int value;

    public IntParcel(int i) {
        this.value = i;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The position returned by beginHeader must be passed to finishHeader so the header can be
        // closed around the fields written between the two calls.
        int beginHeader = ParcelWriter.beginHeader(parcel);
        ParcelWriter.writeInt(parcel, 2, this.value);
        ParcelWriter.finishHeader(parcel, beginHeader);
    }
}
