package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a list of channel ids stored as text in a preference, such as "12,13,5".
 */
public final class ChannelListParser {

    private ChannelListParser() {
    }

    /**
     * The ids in text, separated by commas, semicolons or spaces; entries that are no number are
     * skipped. Null when text is null or holds no id.
     */
    public static List<Integer> parseIntList(String text) {
        if (text == null) {
            return null;
        }
        List<Integer> ids = new ArrayList<Integer>();
        for (String part : text.split("[,;\\s]+")) {
            if (part.length() > 0) {
                try {
                    ids.add(Integer.valueOf(part));
                } catch (NumberFormatException e) {
                    // not a channel id
                }
            }
        }
        return ids.isEmpty() ? null : ids;
    }
}
