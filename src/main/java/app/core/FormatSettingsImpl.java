package app.core;

import android.content.Context;

/**
 * The app's texts by table and id. The texts themselves are in a table that the source hides;
 * without it every lookup answers the caller's default. Units follow the app's unit settings.
 */
public final class FormatSettingsImpl extends FormatSettings2 {
    private final Context context;

    public FormatSettingsImpl(Context context, AppSettings settings) {
        this.context = context;
        this.unitTable = new UnitsProvider(settings);
    }

    @Override
    public final String getString(int table, int id, String defaultValue) {
        return defaultValue;
    }
}
