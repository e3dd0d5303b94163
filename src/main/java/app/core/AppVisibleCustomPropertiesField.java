/*
 * Declares a custom-properties metadata field for AppVisibleCustomProperties values, handing its
 * base class a fixed constant.
 */
package app.core;

import com.google.android.gms.drive.metadata.internal.AppVisibleCustomProperties;

public final class AppVisibleCustomPropertiesField extends CustomPropertiesFieldBase implements ServiceBase<AppVisibleCustomProperties> {
    public AppVisibleCustomPropertiesField(int i) {
        super(5000000);
    }
}
