package app.core;

import java.util.Collection;

/**
 * Matches a Bluetooth device's name against a device model's name patterns (regular expressions,
 * such as "Garmin GLO (.*)").
 */
public final class NameFilter {
    private NameFilter() {
    }

    /**
     * Whether the name matches one of the patterns; a null name matches none.
     */
    public static boolean matches(String name, Collection<String> patterns) {
        if (name == null || patterns == null) {
            return false;
        }
        for (String pattern : patterns) {
            if (name.matches(pattern)) {
                return true;
            }
        }
        return false;
    }
}
