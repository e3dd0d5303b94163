package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the gauges of the overlay editor (ItemEditor) consistent with their cluster and with the
 * session fragment that the editor previews.
 */
public final class GaugeHelper {
    private GaugeHelper() {
    }

    /** A new gauge: a value gauge of the GPS speed, in the middle of the frame. */
    public static GaugeConfig newGaugeConfig() {
        return GaugeConfig.createNumeric(0, DeviceInfo.GPS, Integer.MAX_VALUE, 4);
    }

    /**
     * The channels of a device that the fragment recorded, as gauge selectors; with includeNone,
     * channel 0 (no channel) first. The cluster does not limit them: several gauges may show one
     * channel.
     */
    public static List<DeviceChannel> findChannels(GaugeList list, TrackSession session, DeviceInfo device,
                                                   boolean includeNone) {
        List<DeviceChannel> channels = new ArrayList<>();
        if (includeNone) {
            channels.add(new DeviceChannel(device, Integer.MAX_VALUE, 0));
        }
        if (session == null || session.summary == null || session.currentReading == null || device == null) {
            return channels;
        }
        int deviceId = session.summary.resolveId(device);
        for (ChannelMap.ChannelEntry entry : session.currentReading.channels) {
            if (entry.deviceId == deviceId) {
                DeviceChannel channel = new DeviceChannel(device, entry.subDeviceId, entry.channelId);
                if (!channels.contains(channel)) {
                    channels.add(channel);
                }
            }
        }
        return channels;
    }

    /**
     * Takes an edited gauge into its cluster. A gauge that is new or changed its kind, or whose
     * device changed, keeps its device and channel when the fragment recorded them; else it takes
     * the first device and channel that the fragment has. A new gauge gets an id of its own. The
     * cluster is then marked changed, so that it is saved.
     */
    public static void commitItem(GaugeList list, GaugeConfig item, TrackSession session, boolean deviceChanged,
                                  boolean kindChanged) {
        if (item.type == 1 && (deviceChanged || kindChanged) && session != null) {
            List<DeviceInfo> devices = new ArrayList<>(
                    ChannelFilter.Selector2.select(Collections.singletonList(session), FieldOrder.orderedIds));
            DeviceInfo device = item.selector.deviceSelector;
            if (!deviceChanged && !devices.contains(device) && !devices.isEmpty()) {
                device = devices.get(0);
            }
            List<DeviceChannel> channels = findChannels(list, session, device, false);
            DeviceChannel selector = new DeviceChannel(device, item.selector.subDeviceId, item.selector.channelId);
            if (!channels.contains(selector) && !channels.isEmpty()) {
                selector = channels.get(0);
            }
            if (!selector.equals(item.selector)) {
                item.selector = selector;
                item.dirty = true;
            }
        }
        for (GaugeConfig other : list.gauges) {
            if (other != item && other.id == item.id) {
                int id = 0;
                for (GaugeConfig gauge : list.gauges) {
                    id = Math.max(id, gauge.id);
                }
                item.id = id + 1;
                item.dirty = true;
                break;
            }
        }
        list.gaugesById.put(item.id, item);
        list.dirty = true;
    }
}
