/*
 * Holds a field name with a sort direction, formats both as text, and writes them to a Parcel as
 * fields 1 and 2 inside a header; CREATOR reads them back.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public final class FieldWithSortOrder extends AbstractSafeParcelable {
    public static final Parcelable.Creator<FieldWithSortOrder> CREATOR = new ValueParcelCreator();
    private final String fieldName;
    private final boolean ascending;

    public FieldWithSortOrder(String fieldName, boolean ascending) {
        this.fieldName = fieldName;
        this.ascending = ascending;
    }

    @Override
    public final String toString() {
        // A fixed US locale keeps the text the same on every device, e.g. ("title", false) gives
        // "FieldWithSortOrder[title DESC]".
        Locale locale = Locale.US;
        String format = "FieldWithSortOrder[%s %s]";
        Object[] args = new Object[2];
        String name = this.fieldName;
        args[0] = name;
        args[1] = this.ascending ? "ASC" : "DESC";
        return String.format(locale, format, args);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int header = ParcelWriter.beginHeader(dest);
        ParcelWriter.writeString(dest, 1, this.fieldName, false);
        ParcelWriter.writeBoolean(dest, 2, this.ascending);
        ParcelWriter.finishHeader(dest, header);
    }
}
