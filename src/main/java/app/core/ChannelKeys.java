package app.core;

import java.util.Locale;

/**
 * The name under which a channel's data is asked of a session store: device id, sub-device id and
 * channel id, such as "2:0:1001".
 */
public final class ChannelKeys {
    private ChannelKeys() {
    }

    public static String format(int deviceId, int subDeviceId, int channelId) {
        return String.format(Locale.US, "%d:%d:%d", deviceId, subDeviceId, channelId);
    }
}
