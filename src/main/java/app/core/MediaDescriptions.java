/*
 * Static helpers that cast an untyped object to the platform MediaDescription or its Builder and
 * read or set its media URI.
 */
package app.core;

import android.media.MediaDescription;
import android.net.Uri;

public class MediaDescriptions {
    public static Uri getMediaUri2(Object obj) {
        return ((MediaDescription) obj).getMediaUri();
    }

    public static class MediaBuilderHelper {
        public static void setMediaUri2(Object obj, Uri uri) {
            ((MediaDescription.Builder) obj).setMediaUri(uri);
        }
    }
}
