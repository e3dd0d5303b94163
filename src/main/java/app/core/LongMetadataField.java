/*
 * Metadata field holding a long, stored under the field's name. Bundle reads use getLong and
 * writes use putLong, and data holder reads pass the name, position and row to the holder.
 */
package app.core;

import android.os.Bundle;

import com.google.android.gms.common.data.DataHolder;

public class LongMetadataField extends FieldBase {

    // The second argument is ignored; a fixed value is always passed on.
    public LongMetadataField(final String name, final int visibility) {
        super(name, 4300000);
    }

    @Override
    public final Object readFromBundle(final Bundle bundle) {
        // When the key is missing, getLong returns 0L rather than null.
        return bundle.getLong(getName());
    }

    @Override
    public final Object readFromDataHolder(final DataHolder holder, final int position, final int row) {
        return holder.ˎ(getName(), position, row);
    }

    @Override
    public final void writeToBundle(final Bundle bundle, final Object value) {
        // The value must be a Long; any other type throws ClassCastException and null throws
        // NullPointerException.
        bundle.putLong(getName(), ((Long) value).longValue());
    }
}
