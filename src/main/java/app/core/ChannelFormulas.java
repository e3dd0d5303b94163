package app.core;

/**
 * Hands the channels that the current vehicle profile computes from a device's raw data (OBD PIDs
 * and custom channels, each with its equation) to a session store, for every device of the
 * session fragment.
 */
public final class ChannelFormulas {
    private ChannelFormulas() {
    }

    public static void appendFormulas(CacheEntry store, DeviceRegistry devices) {
        if (store == null || devices == null) {
            return;
        }
        ChannelRegistry profile = AppSingleton.getInstance().profileStore.getCurrentProfile();
        if (profile == null) {
            return;
        }
        for (DeviceInfo device : devices.devicesById.values()) {
            for (DeviceInfo2 channel : profile.getChannels(device.type, true)) {
                store.addLap(device.id, channel.channelId, channel.pid, channel.equation, channel.decimals, channel.hasEquation);
            }
        }
    }
}
