package app.core;

import java.util.HashMap;

/**
 * Caches setting values, writes every change through to Prefs and then notifies listeners.
 */
public final class AppSettings {
    /**
     * Settings changed notification.
     */

    public interface Listener {
        void onChanged();
    }

    ;

    public enum ToggleMode {
        Automatic, Disabled, Enabled
    }

    ;

    public enum MapProvider {
        Automatic, GoogleV2, Simple
    }

    ;

    public static final DeviceChannel defaultBoundsLarge = new DeviceChannel(DeviceInfo.TYPE_1, 8);
    public static final DeviceChannel defaultBoundsSmall = new DeviceChannel(DeviceInfo.TYPE_1, 4);
    public static final DeviceChannel defaultBounds = new DeviceChannel(DeviceInfo.UNTYPED, 0);

    /**
     * Default units.
     */

    public static final Units.DistanceUnits distanceUnits = Units.DistanceUnits.metric;
    public static final Units.TemperatureUnits temperatureUnits = Units.TemperatureUnits.Celsius;
    public static final Units.PressureUnits pressureUnits = Units.PressureUnits.Bar;

    /**
     * The state.
     */

    public final AppContext context;

    public final WeakList<Listener> listeners;

    /**
     * The settings data source.
     */

    public Prefs preferences;
    public BaseMapper dataSource;

    /**
     * The settings store.
     */

    public HashMap<String, Object> values;

    public AppSettings(AppContext context) {
        this.context = context;

        listeners = new WeakList<>();
        values = new HashMap<>();
    }

    // properties.

    public final void setString(String key, String value) {
        // Nothing is written or notified unless the value differs from the cached one; a missing
        // key always counts as a change. The cast throws if the key holds another type.
        String v = (String) values.get(key);

        if ((v == null) || !v.equals(value)) {
            values.put(key, value);

            // preferences must be set before any setter is called.
            Prefs.PrefsEditor editor = preferences.edit();

            editor.putString(key, value);

            editor.apply();

            // Listeners run after the cache and store hold the new value, so they read it.
            listeners.forEachLive(new SettingsNotifier(this));
        }
    }

    public final void setBoolean(String key, boolean value) {
        Boolean v = (Boolean) values.get(key);

        // The value is boxed for equals, so the change test matches setString.
        if ((v == null) || !v.equals(value)) {
            values.put(key, value);

            Prefs.PrefsEditor editor = preferences.edit();

            editor.putBoolean(key, value);

            editor.apply();

            listeners.forEachLive(new SettingsNotifier(this));
        }
    }

    public final void setInt(String key, int value) {
        Integer v = (Integer) values.get(key);

        // Same change test as setString; a key cached with another type makes the cast throw.
        if ((v == null) || !v.equals(value)) {
            values.put(key, value);

            Prefs.PrefsEditor editor = preferences.edit();

            editor.putInt(key, value);

            editor.apply();

            listeners.forEachLive(new SettingsNotifier(this));
        }
    }
}
