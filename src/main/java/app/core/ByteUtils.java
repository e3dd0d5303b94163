package app.core;

import android.text.Html;
import android.text.Spanned;

/**
 * Static helpers that the app's screens share. Formatter turns a string with simple HTML markup
 * (bold, line breaks) into styled text for a TextView.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    public static final class Formatter {
        private Formatter() {
        }

        public static Spanned format(String markup) {
            return Html.fromHtml(markup, Html.FROM_HTML_MODE_LEGACY);
        }
    }
}
