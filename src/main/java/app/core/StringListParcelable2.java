/*
 * Wraps a list of strings so it can be written to a Parcel as field 2 of a header-framed record.
 * CREATOR is the Parcelable factory used when reading.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class StringListParcelable2 extends SafeParcelBase {
    public static final Parcelable.Creator<StringListParcelable2> CREATOR = new StringListCreator();
    private final List<String> values;

    public StringListParcelable2(List<String> list) {
        this.values = list;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // finishHeader needs the start position returned here, so every field must be written
        // between these two calls.
        int beginHeader = ParcelWriter.beginHeader(parcel);
        ParcelWriter.writeStringList(parcel, 2, this.values, false);
        ParcelWriter.finishHeader(parcel, beginHeader);
    }
}
