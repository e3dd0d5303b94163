package app.core;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Makes the saved-state bundles that presenters read and write. A state travels between screens
 * as an android.os.Bundle under the key "coState"; the session mode goes beside it under "soMode".
 */
public final class SavedStates {

    /**
     * A KeyValueStore over an android.os.Bundle.
     */
    public static final class CoState implements KeyValueStore {
        public final Bundle bundle;

        public CoState(Bundle bundle) {
            this.bundle = bundle;
        }

        /**
         * Puts the session mode and, when there is one, the state into intent extras.
         */
        public static void put(Bundle extras, AuthProxy so, KeyValueStore state) {
            if (so != null) {
                extras.putLong("soMode", so.flags);
            }
            if (state != null) {
                extras.putBundle("coState", ((CoState) state).bundle);
            }
        }

        @Override
        public boolean getBoolean(String key, boolean defaultValue) {
            return bundle.getBoolean(key, defaultValue);
        }

        @Override
        public double getDouble(String key) {
            return bundle.getDouble(key);
        }

        @Override
        public double getDouble(String key, double defaultValue) {
            return bundle.getDouble(key, defaultValue);
        }

        @Override
        public ArrayList<Integer> getIntList(String key) {
            return bundle.getIntegerArrayList(key);
        }

        @Override
        public int getInt(String key) {
            return bundle.getInt(key);
        }

        @Override
        public int getInt(String key, int defaultValue) {
            return bundle.getInt(key, defaultValue);
        }

        @Override
        public long getLong(String key) {
            return bundle.getLong(key);
        }

        @Override
        public String getString(String key) {
            return bundle.getString(key);
        }

        @Override
        public boolean containsKey(String key) {
            return bundle.containsKey(key);
        }

        @Override
        public void putIntList(String key, Collection<Integer> values) {
            bundle.putIntegerArrayList(key, values == null ? null : new ArrayList<Integer>(values));
        }

        @Override
        public void putBoolean(String key, boolean value) {
            bundle.putBoolean(key, value);
        }

        @Override
        public void putDouble(String key, double value) {
            bundle.putDouble(key, value);
        }

        @Override
        public void putInt(String key, int value) {
            bundle.putInt(key, value);
        }

        @Override
        public void putLong(String key, long value) {
            bundle.putLong(key, value);
        }

        @Override
        public void putString(String key, String value) {
            bundle.putString(key, value);
        }
    }
}
