/*
 * Decodes a UTF-8 JSON byte array into a flat list of MediaFile records. fromBytes creates the
 * instance and hands the parsed root object to parseMedia. parseMedia walks a "media" array of
 * directory groups and appends one record per entry of each group's "fs" array to the shared files
 * list. Null input, or any decoding or parsing failure, yields null rather than a partly filled
 * manifest.
 */
package app.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaManifest {

    private static final String TAG = MediaManifest.class.getSimpleName();

    /**
     * Unchangeable record of one file entry; directory is copied from its enclosing group, so all
     * files of one group share the same value.
     */
    public static final class MediaFile {
        final String directory;
        final String name;
        final long modified;
        final long size;
        final long length;

        /**
         * Arguments arrive as size, length, modified, which is a different order from the field
         * declarations; parseMedia passes them in this argument order.
         */
        public MediaFile(String d, String n, long s, long l, long m) {
            directory = d;
            name = n;
            size = s;
            length = l;
            modified = m;
        }
    }
    
    final List<MediaFile> files = new ArrayList<>();

    private MediaManifest() {
    }
    
    public static MediaManifest fromBytes(final byte[] content) {
        MediaManifest out = null;

        if (content != null) {
            try {
                final String json = new String(content, "UTF-8");
                final JSONObject obj = new JSONObject(json);

                out = new MediaManifest();
                out.parseMedia(obj);
            }
            catch (UnsupportedEncodingException | JSONException e) {
                // The stack trace is rendered into a buffer that is never read.
                final StringWriter writer = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(writer);
                e.printStackTrace(printWriter);
                printWriter.flush();
                out = null;
            }
        }

        return out;
    }

    private void parseMedia(final JSONObject obj) throws JSONException {
        final JSONArray media = obj.optJSONArray("media");
        if (media != null) {
            for (int i = 0; i < media.length(); ++i) {
                // getJSONObject throws when an element is not an object, and that exception
                // reaches fromBytes, which discards the whole manifest, so one malformed entry
                // loses every file.
                final JSONObject meta = media.getJSONObject(i);
                final String directory = meta.optString("d");
                final JSONArray files = meta.optJSONArray("fs");

                if (files != null && directory != null) {
                    for (int j = 0; j < files.length(); ++j) {
                        final JSONObject file = files.getJSONObject(j);
                        final String name = file.optString("n");
                        // Missing numeric keys become Long.MAX_VALUE rather than 0.
                        final long modified = file.optLong("mod", Long.MAX_VALUE);
                        final long size = file.optLong("s", Long.MAX_VALUE);
                        final long length = file.optLong("ls", Long.MAX_VALUE);

                        this.files.add(new MediaFile(directory, name, size, length, modified));
                    }
                }
            }
        }
    }
}
