/*
 * Indexes channel entries by device, by sub-device and by channel id, and converts the whole index
 * to and from a nested devices/channels value tree. Devices are registered with addDevice, which
 * creates their sub-device set, and addChannel then records each new entry in the channels list
 * and in the keyed maps. find and entriesFor read those maps back. ChannelMapWriter walks
 * deviceIds in ascending order and writes each device's entries from entriesByDevice, while
 * ChannelMapParser rebuilds a map by replaying addDevice and addChannel for each element.
 * Integer.MAX_VALUE marks an absent device or sub-device id throughout.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class ChannelMap {
    /**
     * Every distinct entry in the order it was first added; entries rejected by addChannel as
     * duplicates never reach it.
     */
    public final List<ChannelEntry> channels = new ArrayList();
    /**
     * Outer key is the device id. The inner key is the plain channel id when the entry has no
     * sub-device or its sub-device id equals its channel id, otherwise sub-device and channel
     * packed as in addChannel. The writer reads channels only from here.
     */
    private final TreeMap<Long, TreeMap<Long, ChannelEntry>> entriesByDevice = new TreeMap();
    /**
     * Filled only for entries with a sub-device. The outer key packs the sub-device id high and
     * the device id low, and the inner key is the plain channel id, which is what find uses when a
     * sub-device is given.
     */
    private final TreeMap<Long, TreeMap<Long, ChannelEntry>> entriesBySubDevice = new TreeMap();
    /**
     * Holds only ids passed to addDevice; the writer emits devices from this set alone, so
     * channels of a device never registered are not written.
     */
    public final TreeSet<Integer> deviceIds = new TreeSet();
    /**
     * Created empty for each registered device; addChannel adds the sub-device id of every channel
     * given for that device, duplicates included, and MAX_VALUE when the channel has none.
     */
    public final TreeMap<Integer, TreeSet<Integer>> subDeviceIdsByDevice = new TreeMap();
    /**
     * Holds only non-zero types; the writer does not emit it, so a parsed map has no types.
     */
    public final TreeMap<Integer, Integer> deviceTypes = new TreeMap();
    /**
     * For each channel id, the entry with the lowest device id; among equal device ids the
     * earliest added one stays.
     */
    public final TreeMap<Integer, ChannelEntry> firstByChannelId = new TreeMap();

    public static final class ChannelMapWriter extends Serializer {
        @Override
        public final void serialize(Object value, ValueWriter out) {
            ChannelMap channelMap = (ChannelMap) value;
            out.beginObject();
            out.beginArray("devices");
            Iterator it = channelMap.deviceIds.iterator();
            while (it.hasNext()) {
                int deviceId = ((Integer) it.next()).intValue();
                out.beginObject();
                out.writeIntField("deviceId", Integer.valueOf(deviceId));
                out.beginArray("channels");
                Map map = (Map) channelMap.entriesByDevice.get(Long.valueOf((long) deviceId));
                if (map != null) {
                    for (ChannelEntry channel : (Collection<ChannelEntry>) map.values()){
                        out.beginObject();
                        // An absent sub-device id is left out, and the parser turns the missing
                        // field back into MAX_VALUE.
                        if (channel.subDeviceId != Integer.MAX_VALUE) {
                            out.writeIntField("subDeviceId", Integer.valueOf(channel.subDeviceId));
                        }
                        out.writeIntField("channelId", Integer.valueOf(channel.channelId));
                        out.writeIntField("valueType", Integer.valueOf(channel.valueType));
                        // Flags are written only when true; the parser defaults missing ones to
                        // false, so a round trip keeps them.
                        if (channel.isGenerated) {
                            out.writeBooleanField("isGenerated", Boolean.valueOf(true));
                        }
                        if (channel.isPersistent) {
                            out.writeBooleanField("isPersistent", Boolean.valueOf(true));
                        }
                        if (channel.needsComparison) {
                            out.writeBooleanField("needsComparison", Boolean.valueOf(true));
                        }
                        out.endObject();
                    }
                }
                out.endArray();
                out.endObject();
            }
            out.endArray();
            out.endObject();
        }
    }

    public static final class ChannelMapParser extends Deserializer {
        @Override
        public final Object deserialize(ValueReader in) {
            ChannelMap channelMap = new ChannelMap();
            ValueReader devices = in.getChild("devices");
            if (devices != null && devices.isArray()) {
                for (int i = 0; i < devices.size(); i++) {
                    ValueReader device = devices.getElement(i);
                    // A missing deviceId becomes MAX_VALUE, which addDevice ignores; type 0 means
                    // no type is recorded.
                    channelMap.addDevice(device.getIntOr("deviceId", Integer.valueOf(Integer.MAX_VALUE)).intValue(), 0);
                    ValueReader channels = device.getChild("channels");
                    if (channels != null && channels.isArray()) {
                        for (int j = 0; j < channels.size(); j++) {
                            ValueReader channel = channels.getElement(j);
                            // The device id is reread from the device object for every channel. A
                            // missing channelId or subDeviceId becomes MAX_VALUE and a missing
                            // valueType becomes -1.
                            channelMap.addChannel(device.getIntOr("deviceId", Integer.valueOf(Integer.MAX_VALUE)).intValue(), channel.getIntOr("subDeviceId", Integer.valueOf(Integer.MAX_VALUE)).intValue(), channel.getIntOr("channelId", Integer.valueOf(Integer.MAX_VALUE)).intValue(), channel.getIntOr("valueType", Integer.valueOf(-1)).intValue(), channel.getBooleanOr("isGenerated", Boolean.valueOf(false)), channel.getBooleanOr("isPersistent", Boolean.valueOf(false)), channel.getBooleanOr("needsComparison", Boolean.valueOf(false)));
                        }
                    }
                }
            }
            return channelMap;
        }
    }

    public static final class ChannelEntry {
        public int deviceId;
        public int subDeviceId;
        public int channelId;
        int valueType;
        boolean isGenerated;
        public boolean isPersistent;
        boolean needsComparison;
        public ChannelEntry(int deviceId, int subDeviceId, int channelId, int valueType, boolean isGenerated, boolean isPersistent, boolean needsComparison) {
            this.deviceId = deviceId;
            this.subDeviceId = subDeviceId;
            this.channelId = channelId;
            this.valueType = valueType;
            this.isGenerated = isGenerated;
            this.isPersistent = isPersistent;
            this.needsComparison = needsComparison;
        }
    }

    public final void addDevice(int deviceId, int type) {
        // Repeated registration does nothing, so an existing sub-device set and type are never
        // replaced.
        if (deviceId != Integer.MAX_VALUE && !this.deviceIds.contains(Integer.valueOf(deviceId))) {
            this.deviceIds.add(Integer.valueOf(deviceId));
            this.subDeviceIdsByDevice.put(Integer.valueOf(deviceId), new TreeSet());
            if (type != 0) {
                this.deviceTypes.put(Integer.valueOf(deviceId), Integer.valueOf(type));
            }
        }
    }

    /**
     * Creates the inner map for key1 on first use; a later entry with the same key2 replaces the
     * earlier one.
     */
    private static void putEntry(TreeMap<Long, TreeMap<Long, ChannelEntry>> map, long key1, long key2, ChannelEntry entry) {
        TreeMap<Long, ChannelEntry> entries = (TreeMap) map.get(Long.valueOf(key1));
        if (entries == null) {
            entries = new TreeMap();
            map.put(Long.valueOf(key1), entries);
        }
        entries.put(Long.valueOf(key2), entry);
    }

    public final void addChannel(int deviceId, int subDeviceId, int channelId, int valueType, boolean isGenerated, boolean isPersistent, boolean needsComparison) {
        // The sub-device set is updated even when the channel turns out to be a duplicate, and is
        // skipped for devices never registered.
        TreeSet<Integer> subIds = (TreeSet) this.subDeviceIdsByDevice.get(Integer.valueOf(deviceId));
        if (subIds != null) {
            subIds.add(Integer.valueOf(subDeviceId));
        }
        // A channel already findable under the same device, sub-device and channel id keeps its
        // first entry, and the new value type and flags are dropped.
        if (find(deviceId, subDeviceId, channelId) == null) {
            ChannelEntry entry = new ChannelEntry(deviceId, subDeviceId, channelId, valueType, isGenerated, isPersistent, needsComparison);
            this.channels.add(entry);
            // Keys pack two ints into one long: high 32 bits and low 32 bits
            if (subDeviceId == Integer.MAX_VALUE || subDeviceId == channelId) {
                putEntry(this.entriesByDevice, (long) deviceId, (long) channelId, entry);
            } else {
                // Example: sub-device 2 and channel 7 give 2 << 32 | 7 = 8589934599; the mask
                // keeps a negative channel id from filling the high half with ones.
                putEntry(this.entriesByDevice, (long) deviceId, (((long) subDeviceId) << 32) | (((long) channelId) & 4294967295L), entry);
            }
            if (subDeviceId != Integer.MAX_VALUE) {
                putEntry(this.entriesBySubDevice, (((long) subDeviceId) << 32) | (((long) deviceId) & 4294967295L), (long) channelId, entry);
            }
            ChannelEntry first = this.firstByChannelId.get(Integer.valueOf(channelId));
            // Strict greater-than keeps the earlier entry when device ids tie.
            if (first == null || first.deviceId > deviceId) {
                this.firstByChannelId.put(Integer.valueOf(channelId), entry);
            }
        }
    }

    public final Map<Long, ChannelEntry> entriesFor(int deviceId, int subDeviceId) {
        // With a sub-device the lookup goes to entriesBySubDevice, packing sub-device high and
        // device low exactly as addChannel does.
        if (subDeviceId != Integer.MAX_VALUE) {
            return (Map) this.entriesBySubDevice.get(Long.valueOf((((long) subDeviceId) << 32) | (((long) deviceId) & 4294967295L)));
        }
        // Without a sub-device only the plainly keyed entries of entriesByDevice can match a
        // channel id; entries stored under packed keys are not reached this way.
        return (Map) this.entriesByDevice.get(Long.valueOf((long) deviceId));
    }

    public final ChannelEntry find(int deviceId, int subDeviceId, int channelId) {
        // MAX_VALUE means no device, so nothing is ever found for it.
        if (deviceId == Integer.MAX_VALUE) {
            return null;
        }
        Map<Long, ChannelEntry> map = entriesFor(deviceId, subDeviceId);
        return map == null ? null : map.get(Long.valueOf((long) channelId));
    }
}
