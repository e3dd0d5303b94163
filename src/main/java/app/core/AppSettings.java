/*
 * Keeps the app's settings in an in-memory map backed by a named preference store, with string,
 * boolean and integer settings listed in three tables with their defaults. The constructor only
 * makes the empty map and the listener list. initialize must run next to open the store and seed
 * every default, and loadPersistent then lays stored values over them. The typed setters and
 * resetToDefault update the map, write the store and notify listeners, but only when the value
 * differs from the cached one.
 */
package app.core;

import java.util.HashMap;

public final class AppSettings {
    /**
     * Settings changed notification.
     */

    public interface Listener {
        /**
         * Takes no arguments, so a listener learns only that some setting changed and must read
         * again the values it cares about.
         */
        void onChanged();
    }

    ;

    public enum ToggleMode {
        Automatic, Disabled, Enabled
    }

    ;

    public enum MapMode {
        Automatic, GoogleV2, Simple
    }

    ;

    public static final DeviceChannel defaultBoundsLarge = new DeviceChannel(DeviceInfo.TYPE_1, 8);
    public static final DeviceChannel defaultBoundsSmall = new DeviceChannel(DeviceInfo.TYPE_1, 4);
    public static final DeviceChannel defaultBounds = new DeviceChannel(DeviceInfo.UNTYPED, 0);

    /**
     * Default units.
     */

    public static final Units.UnitSystem distanceUnits = Units.UnitSystem.metric;
    public static final Units.Temperature temperatureUnits = Units.Temperature.Celsius;
    public static final Units.Pressure pressureUnits = Units.Pressure.Bar;

    /**
     * The state.
     */

    public final AppContext context;

    /**
     * Listeners to tell after every effective change; each setter walks the live ones with a new
     * SettingsNotifier.
     */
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

    /**
     * Leaves preferences null, so any setter or loadPersistent called before initialize fails when
     * it touches the store.
     */
    public AppSettings(AppContext context) {
        this.context = context;

        listeners = new WeakList<>();
        values = new HashMap<>();
    }

    /**
     * The stored settings that the app reads, each with its default. A setting is kept, and read
     * back from the store, as the type of its table.
     */
    private static final String[][] stringDefaults = {
            {"generalUnits", distanceUnits.toString()},
            {"generalUnitsTemperature", temperatureUnits.toString()},
            {"generalUnitsPressure", pressureUnits.toString()},
            {"otherExpertMapMode", MapMode.Automatic.toString()},
            {"otherExpertObdInitializeDelay", "2000"},
            {"otherExpertObdRequestDelay", "0"},
            {"otherExpertObdDefaultProtocol", "0"},
            {"otherExpertObdAdditionalInitCommands", ""},
            {"otherExpertCameraCompatibilityMode1", ToggleMode.Automatic.toString()},
            {"otherExpertCameraCompatibilityMode2", ToggleMode.Automatic.toString()},
            {"otherExpertCameraCompatibilityMode3", ToggleMode.Automatic.toString()},
            {"otherExpertCustomStorageRawVideo", ""},
            {"otherExpertGpsInitString", ""},
            {"videoCameraId", null},
            {"videoStorageId", null},
            {"videoResolutionStr", null},
            {"videoFocusModeStr", null},
            {"videoQualityStr", "High"},
            {"analysisGraphChannels", null},
    };

    /**
     * Paired by index with booleanDefaults, so both arrays must keep the same length and order; a
     * key without a default makes initialize throw an index error.
     */
    private static final String[] booleanKeys = {
            "generalShowDisclaimer", "generalShowExample", "isInvalidLapsVisible",
            "otherExpertSaveDeviceOutput", "otherExpertSaveDebugLogs", "otherExpertObdUnrestrictedCustomPids",
            "otherExpertForceSecureBluetoothSocket", "otherExpertObdSlowRequests",
            "otherExpertObdIgnoreCapabilities", "otherExpertObdIgnoreNoData",
            "videoUseFrontCamera", "videoUseExternalMic", "videoStabilization",
    };

    /** Defaults of booleanKeys, by index: the disclaimer and the example are shown at first. */
    private static final boolean[] booleanDefaults = {
            true, true, false,
            false, false, false,
            false, false,
            false, false,
            false, false, false,
    };

    /**
     * Integer settings have no default table: initialize and resetToDefault both use 0, so a
     * different default would need changing in both places.
     */
    private static final String[] intKeys = {
            "generalMapType", "otherExpertInternalUseNmea", "otherExpertInternalGpsRequiredAccuracy",
            "otherExpertGpsWeekRolloverCompensation", "otherExpertCameraExtraRotation", "videoExposureCompensation",
    };

    /**
     * Opens the settings store and fills the cache with the defaults.
     */
    public final void initialize() {
        preferences = context.createNamedStore("settings");
        for (String[] entry : stringDefaults) {
            values.put(entry[0], entry[1]);
        }
        for (int i = 0; i < booleanKeys.length; i++) {
            values.put(booleanKeys[i], booleanDefaults[i]);
        }
        for (String key : intKeys) {
            values.put(key, 0);
        }
    }

    /**
     * Reads every setting back from the store; a setting that was never stored keeps its default.
     */
    public final void loadPersistent() {
        for (String[] entry : stringDefaults) {
            // The value seeded by initialize is the fallback, so this needs initialize to have run
            // first.
            values.put(entry[0], preferences.getString(entry[0], (String) values.get(entry[0])));
        }
        for (String key : booleanKeys) {
            values.put(key, preferences.getBoolean(key, (Boolean) values.get(key)));
        }
        for (String key : intKeys) {
            values.put(key, preferences.getInt(key, (Integer) values.get(key)));
        }
    }

    /**
     * Sets a stored setting back to its default, through the setter of its type, so listeners
     * hear of it. A key without a default is left as it is.
     */
    public final void resetToDefault(String key) {
        // Tables are searched in the order string, boolean, integer, and the first match wins; for
        // example resetting "videoQualityStr" calls setString with "High", which does nothing if
        // that is already cached.
        for (String[] entry : stringDefaults) {
            if (entry[0].equals(key)) {
                setString(key, entry[1]);
                return;
            }
        }
        for (int i = 0; i < booleanKeys.length; i++) {
            if (booleanKeys[i].equals(key)) {
                setBoolean(key, booleanDefaults[i]);
                return;
            }
        }
        for (String intKey : intKeys) {
            if (intKey.equals(key)) {
                setInt(key, 0);
                return;
            }
        }
    }

    // properties.

    public final void setString(String key, String value) {
        // The cast assumes the key holds a string; calling this with a key of another table, such
        // as "generalMapType", throws ClassCastException.
        String v = (String) values.get(key);

        // A null cached value always counts as a change, so a key missing from the map, or one
        // with a null default, is written and announced even when value is null too.
        if ((v == null) || !v.equals(value)) {
            values.put(key, value);

            // Only an effective change reaches the store, writing just this key and finishing with
            // apply.
            Prefs.PrefsEditor editor = preferences.edit();

            editor.putString(key, value);

            editor.apply();

            // Listeners are told after the cache holds the new value, so reading values from
            // onChanged sees it.
            listeners.forEachLive(new SettingsNotifier(this));
        }
    }

    public final void setBoolean(String key, boolean value) {
        Boolean v = (Boolean) values.get(key);

        // value is boxed for equals, so the comparison is by value; after initialize,
        // setBoolean("generalShowDisclaimer", true) finds true cached and does nothing.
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

        // Integer.equals compares values, where == on two boxed integers can fail outside the
        // small cached range; setInt("generalMapType", 0) right after initialize does nothing.
        if ((v == null) || !v.equals(value)) {
            values.put(key, value);

            Prefs.PrefsEditor editor = preferences.edit();

            editor.putInt(key, value);

            editor.apply();

            listeners.forEachLive(new SettingsNotifier(this));
        }
    }
}
