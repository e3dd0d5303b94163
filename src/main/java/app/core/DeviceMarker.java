package app.core;

/**
 * Small label in the top right corner of a gauge box naming which of several devices of one kind
 * the gauge shows (1 for the first).
 */
public final class DeviceMarker extends ScrollingLabel {
    final DeviceInfo device;

    public DeviceMarker(final ChartConfig2 env, final DeviceInfo device, final int index) {
        super(env, 1.0f, String.valueOf(index + 1), 0.25f, 1.0f, 0.0f, true, false);
        this.device = device;
    }
}
