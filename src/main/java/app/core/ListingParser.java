package app.core;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the HTML directory listing that a camera's web server gives for a folder: the names its
 * links point to, in page order, folders ending in "/" (e.g. "DCIM/", "100GOPRO/",
 * "GOPR0001.MP4"). Links that leave the folder (parent, absolute, sort queries) are skipped.
 */
final class ListingParser {
    private static final Pattern LINK = Pattern.compile("href\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);

    private ListingParser() {
    }

    /**
     * An empty list for null or unreadable bytes.
     */
    static List<String> parse(byte[] bytes) {
        List<String> names = new ArrayList<>();
        if (bytes == null) {
            return names;
        }
        Matcher m = LINK.matcher(new String(bytes, java.nio.charset.StandardCharsets.UTF_8));
        while (m.find()) {
            String name = m.group(1);
            if (name.isEmpty() || name.startsWith("/") || name.startsWith("?") || name.startsWith("#")
                    || name.startsWith(".") || name.contains(":")) {
                continue;
            }
            try {
                name = URLDecoder.decode(name, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                continue;
            }
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }
}
