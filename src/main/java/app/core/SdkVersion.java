package app.core;

import android.os.Build;

/**
 * Miscellaneous utility code pertaining to Android's operating system.
 */
public final class SdkVersion {
    /**
     * Try to query the build version of the operating system.
     *
     * @return a value conforming to the SDK_INT constants from the Build.VERSION_CODES class.
     */
    public static int version() {
        // Build.VERSION.SDK is a string. If it cannot be parsed, a warning is logged and 0 is
        // returned, a number no real API level uses.
        try {
            return Integer.parseInt(Build.VERSION.SDK);
        } catch (NumberFormatException nfe) {
            Diagnostics.warn("Invalid version number", Build.VERSION.SDK);
            return 0;
        }
    }
}
