/*
 * Decodes a UTF-8 JSON byte array into a video's duration, width and height. Null input, an
 * encoding failure or malformed JSON all produce null.
 */
package app.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoInfo {

    private static final String TAG = VideoInfo.class.getSimpleName();

    int duration;
    int width;
    int height;
    
    public static VideoInfo fromBytes(final byte[] content) {
        VideoInfo out = null;

        if (content != null) {
            try {
                final String json = new String(content, "UTF-8");
                final JSONObject obj = new JSONObject(json);

                out = new VideoInfo();
                // Each absent key becomes Integer.MAX_VALUE instead of 0. A key whose value is not
                // numeric also falls back to it, because optInt returns the default instead of
                // throwing.
                out.duration = obj.optInt("dur", Integer.MAX_VALUE);
                out.width = obj.optInt("w", Integer.MAX_VALUE);
                out.height = obj.optInt("h", Integer.MAX_VALUE);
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
}
