/*
 * Reports app activity to Google Analytics through the Tracker interface. The constructor builds
 * the analytics tracker, and each send method does nothing while `client` is null. Otherwise it
 * fills a hit builder with labels, custom metrics and dimensions, then sends it at once. Session
 * and delay events share a category label, and progress events use their own. Exceptions and
 * free-text messages both go out as non-fatal exception hits. Screen views read two pieces of
 * shared state: `lastKey`, which suppresses repeats, and `listener`, which adds two dimensions.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.StandardExceptionParser;

public final class EventReporter implements Tracker {
    /**
     * Supplies the device list that buildTypeSummary walks for the session hit's first custom
     * dimension.
     */
    private final AppContext settings;
    private StandardExceptionParser stackFormatter;
    public com.google.android.gms.analytics.Tracker client;
    /**
     * When this is non-null, every screen view also carries custom dimensions 3 and 4 set to
     * "Yes".
     */
    public AuthProxy listener;
    /**
     * Holds the last screen name sent, so that sendScreen can skip an immediate repeat.
     */
    private String lastKey;
    /**
     * Holds the character table that decodeString reads by offset and length, together with the
     * key it mixes into each character.
     */
    private static char[] keyChars = {};
    private static long xorKey = -4181233745186141804L;

    public EventReporter(Context context, AppContext settings) {
        this.settings = settings;
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        // Lowers the analytics logger to errors only, so routine hit traffic is not logged.
        analytics.getLogger().setLogLevel(Logger.LogLevel.ERROR);
        // The tracking id is one of the strings that the source hides; none is put in its place.
        client = analytics.newTracker((String) null);
        // Turns on advertising-id collection for every hit this tracker sends.
        client.enableAdvertisingIdCollection(true);
        // Used by sendException to turn a thread name and an exception into a description string.
        stackFormatter = new StandardExceptionParser(context, null);
    }

    /**
     * Called once at app start. The tracker was made in the constructor and sends each hit as it
     * comes, so there is nothing more to start.
     */
    @Override
    public final void start() {
    }

    // Lists the types of the enabled and valid devices, in three passes:
    // LAN devices, devices with the option set, then non-LAN devices that allow the subnet.
    private String buildTypeSummary() {
        // Entries are joined with ", " only between items. For example, a LAN device of type 2 and
        // a bluetoothOnly device of type 5 give "type=2, type=5". The passes are independent, so a
        // device that both allows LAN and is bluetoothOnly is listed twice, while the third pass
        // skips LAN devices.
        StringBuilder buffer = new StringBuilder();
        for (PendingRequest device : settings.model.config.items) {
            if (device.isEnabled && device.isValid() && device.allowsLan()) {
                String entry = new StringBuilder("type=").append(device.type).toString();
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }
                buffer.append(entry);
            }
        }
        for (PendingRequest device : settings.model.config.items) {
            if (device.isEnabled && device.isValid() && device.bluetoothOnly) {
                String entry = new StringBuilder("type=").append(device.type).toString();
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }
                buffer.append(entry);
            }
        }
        for (PendingRequest device : settings.model.config.items) {
            if (device.isEnabled && device.isValid() && !device.allowsLan() && device.allowsSubnet()) {
                String entry = new StringBuilder("type=").append(device.type).toString();
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }
                buffer.append(entry);
            }
        }
        return buffer.toString();
    }

    @Override
    public final void sendSession(boolean isNewSession, boolean hasValidUser, long userId, String displayName, int totalSessions, double duration, double weight, long dataSize, int rank) {
        if (client == null) { return; }
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        String categoryLabel = decodeString(7, 16, '\u8741').intern();
        eventBuilder.set("", categoryLabel);
        String operationLabel = (isNewSession ? decodeString(16, 23, '\u1008').intern() : decodeString(14, 39, '\ucfdd').intern());
        eventBuilder.set("", operationLabel);
        // A valid user gets a fixed label. Otherwise a negative id gets a second fixed label, and
        // any other id is written as, for example, "#42: Ann" for userId 42 and displayName "Ann".
        String userLabel = (hasValidUser ? decodeString(4, 0, '\0').intern() : (userId < 0 ? decodeString(12, 4, '\u40b9').intern() : new StringBuilder("#").append(userId).append(": ").append(displayName).toString()));
        eventBuilder.set("", userLabel);
        String sessionsLabel = Long.toString(totalSessions);
        eventBuilder.set("", sessionsLabel);
        // NaN is replaced by 0 before the float cast, so the metric never carries NaN.
        duration = (Double.isNaN(duration) ? 0.0 : duration);
        eventBuilder.setCustomMetric(1, (float) duration);
        weight = (Double.isNaN(weight) ? 0.0 : weight);
        eventBuilder.setCustomMetric(2, (float) weight);
        // Long.MAX_VALUE marks an unknown size and is sent as 0. Any other byte count is sent in
        // kilobytes, so 2048 becomes 2.0.
        float sizeInKb = (dataSize != Long.MAX_VALUE ? dataSize / 1024.0F : 0.0F);
        eventBuilder.setCustomMetric(5, sizeInKb);
        eventBuilder.setCustomMetric(6, rank);
        eventBuilder.setCustomDimension(1, buildTypeSummary());
        client.send(eventBuilder.build());
    }

    @Override
    public final void sendDelay(String tag, long value) {
        if (client == null) {
            return;
        }
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        // Uses the same label arguments as sendSession's category, so delay hits are grouped with
        // session hits.
        String targetTag = decodeString(7, 16, '\u8741').intern();
        eventBuilder.set("", targetTag);
        String actionTag = decodeString(14, 53, '\0').intern();
        eventBuilder.set("", actionTag);
        StringBuilder labelBuilder = new StringBuilder();
        if (labelBuilder.length() > 0) {
            labelBuilder.append(", ");
        }
        tag = labelBuilder.append(tag).toString();
        eventBuilder.set("", tag);
        // The long is widened to double and then cast to float, so very large values lose their
        // low digits.
        double numericValue = value;
        numericValue = (Double.isNaN(numericValue) ? 0.0 : numericValue);
        eventBuilder.setCustomMetric(1, (float) numericValue);
        client.send(eventBuilder.build());
    }

    @Override
    public final void sendProgress(int count, double value, long size, int total, int elapsed) {
        if (client == null) {
            return;
        }
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        // Progress hits get their own category, separate from the one shared by sessions and
        // delays.
        String category = decodeString(5, 67, '\u4f2f').intern();
        builder.set("", category);
        String action = decodeString(14, 72, '\0').intern();
        builder.set("", action);
        String detailLabel = String.format("", Integer.valueOf(total), Integer.valueOf(elapsed));
        builder.set("", detailLabel);
        String statusKey = Long.toString(count);
        builder.set("", statusKey);
        value = (Double.isNaN(value) ? 0.0 : value);
        builder.setCustomMetric(1, (float) value);
        // Applies the same unknown-size rule as sendSession: Long.MAX_VALUE is sent as 0, and any
        // other value as bytes divided by 1024.
        float sizeInKb = (size == Long.MAX_VALUE ? 0.0F : size / 1024.0F);
        builder.setCustomMetric(5, sizeInKb);
        client.send(builder.build());
    }

    @Override
    public final void sendException(Exception e) {
        if (this.client == null) { return; }
        com.google.android.gms.analytics.Tracker c0 = this.client;
        HitBuilders.ExceptionBuilder b0 = new HitBuilders.ExceptionBuilder();
        // The description is built from the current thread's name and the exception, by the parser
        // made in the constructor.
        String description = stackFormatter.getDescription(Thread.currentThread().getName(), e);
        b0.set("", description);
        // Marked non-fatal, because the app keeps running after reporting the exception.
        b0.setFatal(false);
        c0.send(b0.build());
    }

    @Override
    public final void sendEvent(String message) {
        if (this.client == null) {
            return;
        }
        com.google.android.gms.analytics.Tracker c0 = this.client;
        // The free-text message is sent as a non-fatal exception hit, not as an event hit.
        HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder();
        builder.set("", message);
        builder.setFatal(false);
        c0.send(builder.build());
    }

    @Override
    public final void sendScreen(String screenName) {
        if (client == null) {
            return;
        }
        // Only consecutive repeats are dropped. For example, the sequence A, A, B, A sends A, B,
        // A.
        if ((lastKey != null) && (lastKey.equals(screenName))) {
            return;
        }
        // Recorded before the hit is built, so a repeat of this name is skipped from now on.
        lastKey = screenName;
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        if (listener != null) {
            builder.setCustomDimension(3, "Yes");
            builder.setCustomDimension(4, "Yes");
        }
        if (!TextUtils.isEmpty("")) {
            client.set("", screenName);
        }
        client.send(builder.build());
    }

    // Decodes an obfuscated string from keyChars.
    public static String decodeString(int length, int offset, char key) {
        // The table is empty in this source, so its strings are lost: nothing to decode.
        if (offset + length > keyChars.length) {
            return "";
        }
        // Each output character is the table character XORed with index times xorKey and with key.
        // The cast keeps only the low 16 bits of that result.
        char[] buffer = new char[length];
        for (int index = 0; index < length; index++) {
            buffer[index] = (char) (keyChars[offset + index] ^ index * xorKey ^ key);
        }
        return new String(buffer);
    }
}
