/*
 * Defines filter operators as parcelable values identified only by a tag string, with shared
 * constants for the comparison, logical and contains operators. Equality and hashing depend only
 * on the tag, so a separately built operator with the same tag equals the matching constant.
 * Parceling writes just that tag.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class FilterOperator extends AbstractSafeParcelable {
    public static final Parcelable.Creator<FilterOperator> CREATOR = new FilterOperatorCreator();
    public static final FilterOperator AND = new FilterOperator("and");
    public static final FilterOperator CONTAINS = new FilterOperator("contains");
    public static final FilterOperator EQUAL = new FilterOperator("=");
    public static final FilterOperator GREATER_OR_EQUAL = new FilterOperator(">=");
    public static final FilterOperator GREATER_THAN = new FilterOperator(">");
    public static final FilterOperator LESS_OR_EQUAL = new FilterOperator("<=");
    public static final FilterOperator LESS_THAN = new FilterOperator("<");
    /**
     * Unlike the other constants, NOT is private, so only code in this class can use it.
     */
    private static final FilterOperator NOT = new FilterOperator("not");
    public static final FilterOperator OR = new FilterOperator("or");
    private final String tag;

    FilterOperator(String tag) {
        this.tag = tag;
    }

    @Override
    public final boolean equals(Object object) {
        // The default of true is used only when this tag is null; then another operator is equal
        // exactly when its tag is also null.
        boolean equal = true;
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        FilterOperator other = (FilterOperator) object;
        if (this.tag == null) {
            if (other.tag != null) {
                equal = false;
            }
            return equal;
        } else if (this.tag.equals(other.tag)) {
            return true;
        } else {
            return false;
        }
    }

    public final String getTag() {
        return this.tag;
    }

    @Override
    public final int hashCode() {
        // Adds 31 to the tag's hash, so a null tag hashes to 31 and operators with equal tags hash
        // alike.
        return (this.tag == null ? 0 : this.tag.hashCode()) + 31;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The header position from beginHeader must be passed to finishHeader after the fields are
        // written; the tag is the only field, written under id 1.
        int headerPosition = ParcelWriter.beginHeader(dest);
        ParcelWriter.writeString(dest, 1, this.tag, false);
        ParcelWriter.finishHeader(dest, headerPosition);
    }
}
