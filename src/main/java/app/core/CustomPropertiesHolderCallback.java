/*
 * Handles the DataHolder filed under the "customPropertiesExtraHolder" key by passing it to
 * CustomPropertiesHolder.store.
 */
package app.core;

import com.google.android.gms.common.data.DataHolder;

final class CustomPropertiesHolderCallback implements DataHolderCallback {
    @Override
    public final String getExtraHolderKey() {
        return "customPropertiesExtraHolder";
    }

    @Override
    public final void onDataHolder(DataHolder holder) {
        CustomPropertiesHolder.store(holder);
    }
}
