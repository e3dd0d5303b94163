/*
 * Parcelable sort description holding a list of per-field orders and a flag. It is written as two
 * tagged fields inside a length-prefixed object, and toString renders it as, for example,
 * SortOrder[a,b, true].
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

public final class SortOrder extends AbstractSafeParcelable {

    public static final Parcelable.Creator<SortOrder> CREATOR = new ItemListCreator();
    private final boolean ascending;
    private final List<FieldWithSortOrder> orders;

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // object header with a length placeholder, filled in once the fields are written
        parcel.writeInt(-45243);
        parcel.writeInt(0);
        // dataPosition marks where the field data starts; the length placeholder sits 4 bytes
        // before it.
        int dataPosition = parcel.dataPosition();
        ParcelWriter.writeTypedList(parcel, 1, orders, false);
        boolean z = ascending;
        // field 2, four bytes long
        parcel.writeInt(262146);
        parcel.writeInt(!z ? 0 : 1);
        // Back-patches the length: it seeks to the placeholder, writes the byte count of the
        // fields, then seeks back to the end so later writes append after this object.
        int endPosition = parcel.dataPosition();
        int length = endPosition - dataPosition;
        dataPosition -= 4;
        parcel.setDataPosition(dataPosition);
        parcel.writeInt(length);
        parcel.setDataPosition(endPosition);
    }

    SortOrder(List<FieldWithSortOrder> list, boolean z) {
        orders = list;
        ascending = z;
    }

    @Override
    public final String toString() {
        return String.format(Locale.US, "SortOrder[%s, %s]", new Object[]{TextUtils.join(",", orders), Boolean.valueOf(ascending)});
    }
}
