package app.core;

/**
 * A named preference file (PrefsStore keeps it in SharedPreferences). Changes go through an
 * editor and take effect on apply().
 */
public interface Prefs {
    String getString(String key, String def);

    boolean getBoolean(String key, boolean def);

    int getInt(String key, int def);

    long getLong(String key, long def);

    float getFloat(String key, float def);

    PrefsEditor edit();

    interface PrefsEditor {
        void putString(String key, String v);

        void putBoolean(String key, boolean v);

        void putInt(String key, int v);

        void putLong(String key, long v);

        void putFloat(String key, float v);

        void apply();
    }
}
