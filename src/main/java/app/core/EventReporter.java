package app.core;

import android.content.Context;
import android.text.TextUtils;

public final class EventReporter implements Tracker {
    private final AppContext settings;
    private Results stackFormatter;
    public Client client;
    public AuthProxy listener;
    private String lastKey;
    private static char[] keyChars = {};
    private static long xorKey = -4181233745186141804L;

    public EventReporter(Context context, AppContext settings) {
        this.settings = settings;
        Analytics analytics = AnalyticsProvider.getInstance(context).getAnalytics();
        Logger.getInstance().setLogLevel(3);
        client = analytics.getTracker();
        client.enabled = true;
        stackFormatter = new Results(context, null);
    }

    // Lists the types of the enabled and valid devices, in three passes:
    // LAN devices, devices with the option set, then non-LAN devices that allow the subnet.
    private String buildTypeSummary() {
        StringBuilder buffer = new StringBuilder();
        for (DeviceProfile device : settings.data.config.devices) {
            if (device.enabled && device.isValid() && device.allowsLan()) {
                String entry = new StringBuilder("type=").append(device.type).toString();
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }
                buffer.append(entry);
            }
        }
        for (DeviceProfile device : settings.data.config.devices) {
            if (device.enabled && device.isValid() && device.options.selected) {
                String entry = new StringBuilder("type=").append(device.type).toString();
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }
                buffer.append(entry);
            }
        }
        for (DeviceProfile device : settings.data.config.devices) {
            if (device.enabled && device.isValid() && !device.allowsLan() && device.allowsSubnet()) {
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
        Hits.Builder eventBuilder = new Hits.EventBuilder();
        String categoryLabel = decodeString(7, 16, '\u8741').intern();
        eventBuilder.map.put("", categoryLabel);
        String operationLabel = (isNewSession ? decodeString(16, 23, '\u1008').intern() : decodeString(14, 39, '\ucfdd').intern());
        eventBuilder.map.put("", operationLabel);
        String userLabel = (hasValidUser ? decodeString(4, 0, '\0').intern() : (userId < 0 ? decodeString(12, 4, '\u40b9').intern() : new StringBuilder("#").append(userId).append(": ").append(displayName).toString()));
        eventBuilder.map.put("", userLabel);
        String sessionsLabel = Long.toString(totalSessions);
        eventBuilder.map.put("", sessionsLabel);
        duration = (Double.isNaN(duration) ? 0.0 : duration);
        eventBuilder.setFloatParam(1, (float) duration);
        weight = (Double.isNaN(weight) ? 0.0 : weight);
        eventBuilder.setFloatParam(2, (float) weight);
        float sizeInKb = (dataSize != Long.MAX_VALUE ? dataSize / 1024.0F : 0.0F);
        eventBuilder.setFloatParam(5, sizeInKb);
        eventBuilder.setFloatParam(6, rank);
        eventBuilder.setParam(1, buildTypeSummary());
        client.send(eventBuilder.build());
    }

    @Override
    public final void sendDelay(String tag, long value) {
        if (client == null) {
            return;
        }
        Hits.Builder eventBuilder = new Hits.EventBuilder();
        String targetTag = decodeString(7, 16, '\u8741').intern();
        eventBuilder.map.put("", targetTag);
        String actionTag = decodeString(14, 53, '\0').intern();
        eventBuilder.map.put("", actionTag);
        StringBuilder labelBuilder = new StringBuilder();
        if (labelBuilder.length() > 0) {
            labelBuilder.append(", ");
        }
        tag = labelBuilder.append(tag).toString();
        eventBuilder.map.put("", tag);
        double numericValue = value;
        numericValue = (Double.isNaN(numericValue) ? 0.0 : numericValue);
        eventBuilder.setFloatParam(1, (float) numericValue);
        client.send(eventBuilder.build());
    }

    @Override
    public final void sendProgress(int count, double value, long size, int total, int elapsed) {
        if (client == null) {
            return;
        }
        Hits.Builder builder = new Hits.EventBuilder();
        String category = decodeString(5, 67, '\u4f2f').intern();
        builder.map.put("", category);
        String action = decodeString(14, 72, '\0').intern();
        builder.map.put("", action);
        String detailLabel = String.format("", Integer.valueOf(total), Integer.valueOf(elapsed));
        builder.map.put("", detailLabel);
        String statusKey = Long.toString(count);
        builder.map.put("", statusKey);
        value = (Double.isNaN(value) ? 0.0 : value);
        builder.setFloatParam(1, (float) value);
        float sizeInKb = (size == Long.MAX_VALUE ? 0.0F : size / 1024.0F);
        builder.setFloatParam(5, sizeInKb);
        client.send(builder.build());
    }

    @Override
    public final void sendException(Exception e) {
        if (this.client == null) { return; }
        Client c0 = this.client;
        Hits.Builder b0 = new Hits.ExceptionBuilder();
        String description = stackFormatter.format(Thread.currentThread().getName(), e);
        b0.map.put("", description);
        String info = AppInfo.getInfo(false);
        b0.map.put("", info);
        c0.send(b0.build());
    }

    @Override
    public final void sendEvent(String message) {
        if (this.client == null) {
            return;
        }
        Client c0 = this.client;
        Hits.Builder builder = new Hits.ExceptionBuilder();
        builder.map.put("", message);
        String info = AppInfo.getInfo(false);
        builder.map.put("", info);
        c0.send(builder.build());
    }

    @Override
    public final void sendScreen(String screenName) {
        if (client == null) {
            return;
        }
        if ((lastKey != null) && (lastKey.equals(screenName))) {
            return;
        }
        lastKey = screenName;
        Hits.Builder<Hits.ScreenViewBuilder> builder = new Hits.ScreenViewBuilder();
        if (listener != null) {
            builder.setParam(3, "Yes");
            builder.setParam(4, "Yes");
        }
        if (!TextUtils.isEmpty("")) {
            client.extras.put("", screenName);
        }
        client.send(builder.build());
    }

    // Decodes an obfuscated string from keyChars.
    public static String decodeString(int length, int offset, char key) {
        char[] buffer = new char[length];
        for (int index = 0; index < length; index++) {
            buffer[index] = (char) (keyChars[offset + index] ^ index * xorKey ^ key);
        }
        return new String(buffer);
    }
}
