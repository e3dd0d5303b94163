/*
 * Holds a required key and a string value that can be parcelled. writeToParcel puts the key in
 * field 2 and the value in field 3, the ids CustomPropertyKeyCreator reads back, and equality and
 * hashing both use key and value together.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class CustomProperty extends SafeParcelableBase {
    public static final Parcelable.Creator<CustomProperty> CREATOR = new CustomPropertyKeyCreator();
    public final PropertyKey key;
    public final String value;

    @Override
    public final boolean equals(Object obj) {
        boolean z = true;
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        CustomProperty customProperty = (CustomProperty) obj;
        // Key and value must both match. hashCode combines the same two fields, so equal
        // properties always hash alike.
        if (!(ObjectHelper.objectsEqual(this.key, customProperty.key) && ObjectHelper.objectsEqual(this.value, customProperty.value))) {
            z = false;
        }
        return z;
    }

    @Override
    public final int hashCode() {
        return ObjectHelper.hashCode(this.key, this.value);
    }

    public CustomProperty(PropertyKey propertyKey, String str) {
        // Only the key goes through Checks.checkNotNull; the value has no check, and the parcel
        // reader passes null when field 3 is absent.
        Checks.checkNotNull(propertyKey, "key");
        this.key = propertyKey;
        this.value = str;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // Field writes sit between beginObjectHeader and finishObjectHeader, which needs the
        // position that beginObjectHeader returned.
        int beginObjectHeader = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeParcelable(parcel, 2, this.key, i, false);
        ParcelWriter.writeString(parcel, 3, this.value, false);
        ParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }
}
