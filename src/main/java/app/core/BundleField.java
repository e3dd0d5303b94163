/*
 * Reads and writes one parcelable value in an Android Bundle under this field's name. readFrom
 * gives null when the key is absent, and writeTo's cast throws ClassCastException for a value that
 * is not a ReflectedParcelable.
 */
package app.core;

import android.os.Bundle;

import com.google.android.gms.common.internal.ReflectedParcelable;

import java.util.Collection;

public abstract class BundleField<T extends ReflectedParcelable> extends FieldBase {

    public BundleField(String str, Collection collection, Collection collection2, int i) {
        super(str, collection, collection2, i);
    }

    @Override
    public final Object readFrom(Bundle bundle) {
        return (ReflectedParcelable) bundle.getParcelable(getName());
    }

    @Override
    public final void writeTo(Bundle bundle, Object value) {
        ReflectedParcelable parcelable = (ReflectedParcelable) value;
        bundle.putParcelable(getName(), parcelable);
    }

}
