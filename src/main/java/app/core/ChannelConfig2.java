/*
 * Holds a device type, a priority and a set of channel ids, with a writer and reader pair that
 * turn it into named fields and back. The public constructor and the reader both start from the
 * private defaults (type 0, priority 2, empty set), so a field absent on read keeps that default.
 */
package app.core;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChannelConfig2 {
    public int deviceType;
    public Set<Integer> channelIds;
    public int priority;

    /**
     * The byte argument only tells this package-visible constructor apart from the private one, so
     * the reader can build a default instance.
     */
    ChannelConfig2(byte ignored) {
        this();
    }

    private ChannelConfig2() {
        channelIds = new HashSet<>();
        deviceType = 0;
        priority = 2;
    }

    public ChannelConfig2(int deviceType, int priority, List<Integer> channelIds) {
        this();
        this.deviceType = deviceType;
        this.priority = priority;
        if (channelIds != null) {
            // Duplicate ids collapse into one set entry; a null list leaves the set empty.
            this.channelIds.addAll(channelIds);
        }
    }

    public static int packPair(int high, int low) {
        // Keeps the low 16 bits of each value, high part first; for example packPair(1, 2) gives
        // 0x00010002, which is 65538.
        return (high & 0xFFFF) << 16 | (low & 0xFFFF);
    }

    public static final class ChannelConfigWriter extends Serializer {
        @Override
        public final void serialize(Object object, ValueWriter writer) {
            ChannelConfig2 config = (ChannelConfig2) object;
            writer.beginObject();
            writer.writeIntField("deviceType", config.deviceType);
            writer.writeIntField("priority", config.priority);
            writer.writeIntList("channelIds", config.channelIds);
            writer.endObject();
        }
    }

    public static final class ChannelConfigReader extends Deserializer {
        @Override
        public final Object deserialize(ValueReader reader) {
            ChannelConfig2 config = new ChannelConfig2((byte) 0);
            config.deviceType = reader.getIntOr("deviceType", 0);
            config.priority = reader.getIntOr("priority", 2);
            config.channelIds.addAll(reader.getIntList("channelIds", null));
            return config;
        }
    }
}
