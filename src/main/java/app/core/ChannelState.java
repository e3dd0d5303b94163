/*
 * Holds an ordered list of ChannelConfig items stored as JSON under a settings key. findAndFilter
 * parses that payload, puts the given channel first with fresh colours and can drop special types,
 * falling back to a shared default. buildIndex maps the remaining configs onto one device.
 * ChannelSetReader and ChannelSetWriter move the items to and from an "items" array.
 */
package app.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class ChannelState {

    /**
     * Shared fallback holding one TYPE_1, channel 4 config coloured 2 and addOffset(2). Every call
     * without stored state returns this same instance.
     */
    private static final ChannelState EMPTY;

    public boolean ready;

    public final List<ChannelConfig> items = new ArrayList<>();

    static {
        EMPTY = new ChannelState();
        ChannelConfig item = new ChannelConfig(new DeviceChannel(DeviceInfo.TYPE_1, 4));
        List<Integer> colors = Arrays.asList(2, IdRangeHelper.addOffset(2));
        item.colors.clear();
        item.colors.addAll(colors);
        EMPTY.items.add(item);
        EMPTY.ready = true;
    }

    /**
     * Returns EMPTY when the key has no value or fromJson gives null. Otherwise any stored config
     * whose selector equals channel is removed, and a fresh one for channel goes first. For
     * example, stored A, channel 7, B with channel 7 becomes channel 7, A, B.
     */
    public static ChannelState findAndFilter(AppContext context, final String type, DeviceChannel channel, boolean isVisible)
    {
        String payload = (String) context.settings.values.get(type);
        ChannelState state = null;
        if(payload != null)
        {
            state = context.getFileHelper().createResult().fromJson(payload, ChannelState.class);
            if(state != null)
            {
                Collection<ChannelConfig> channels = new ArrayList<>();
                // Channel id 2 gets no fresh config, yet a stored config with an equal selector is
                // still removed below.
                if(channel != null && channel.channelId != 2)
                {
                    ChannelConfig item = new ChannelConfig(channel);
                    List<Integer> colors = Arrays.asList(1, IdRangeHelper.addOffset(1));
                    item.colors.clear();
                    item.colors.addAll(colors);
                    channels.add(item);
                }
                for(ChannelConfig channelConfig : state.items) {
                    // Special-type channels are skipped only when isVisible is false.
                    if(!isVisible && ChannelVisibility.isSpecialType(channelConfig.selector.channelId)) {
                        continue;
                    }
                    if(!channelConfig.selector.equals(channel)) {
                        channels.add(channelConfig);
                    }
                }
                state.items.clear();
                state.items.addAll(channels);
            }
        }
        return state == null ? EMPTY : state;
    }


    /**
     * Keeps an item only if resolveId(itemDevice) != resolveId(device) is false for every session,
     * so an empty collection keeps all items. Each key is the item's channel moved onto device,
     * and a later item with an equal key overwrites an earlier one.
     */
    public final HashMap<DeviceChannel, ChannelConfig> buildIndex(Collection<TrackSession> trackSessions, DeviceInfo device)
    {
        HashMap<DeviceChannel, ChannelConfig> index = new HashMap<>();
        for(ChannelConfig item : items)
        {
            boolean isMissing = true;
            for(TrackSession entry : trackSessions)
            {
                DeviceInfo deviceInfo = item.selector.deviceSelector;
                if(entry.summary.resolveId(deviceInfo) != entry.summary.resolveId(device))
                {
                    isMissing = false;
                    break;
                }
            }
            if(isMissing)
            {
                DeviceChannel channel = item.selector;
                index.put(new DeviceChannel(device, channel.subDeviceId, channel.channelId), item);
            }
        }
        return index;
    }

    /**
     * Reads only items, so ready stays false on the result.
     */
    public static final class ChannelSetReader extends Deserializer {

        @Override
        public final Object deserialize(ValueReader reader) throws IOException {
            ChannelState state = new ChannelState();
            List items = reader.getList("items", ChannelConfig.class);
            state.items.addAll(items);
            return state;
        }
    }

    public ChannelState() {
    }

    public static final class ChannelSetWriter extends Serializer {

        @Override
        public final void serialize(Object context, ValueWriter writer) throws IOException {
            ChannelState channelSet = (ChannelState)context;
            writer.beginObject();
            writer.writeArray("items", channelSet.items, ChannelConfig.class);
            writer.endObject();
        }

        public ChannelSetWriter() {
        }
    }
}
