/*
 * A list row for one DeviceChannel whose color configuration can be loaded and unloaded through a
 * Provider. The start icon toggles between the loaded and unloaded states and notifies the row's
 * listener. getItemAt returns live views of each color slot, and those views read the item's
 * fields every time they are called. Loading and unloading are left entirely to the Provider; the
 * row only holds the result in loadedData.
 */
package app.core;

import java.util.Collection;

public final class ChannelListItem extends ListItem {
    private final ChartStyle settings;
    final Collection<Integer> visibleChannels;
    /**
     * Supplies and releases ChannelConfig objects; loadedData is non-null only between a load and
     * the matching unload or reset.
     */
    Provider provider;
    DeviceChannel channel;
    /**
     * A null value means no configuration is loaded, so every color slot reports disabled and
     * color 0.
     */
    public ChannelConfig loadedData;
    private final String title;
    final Collection<Integer> enabledChannels;

    public interface Provider {
        ChannelConfig load(DeviceChannel channel);
        void unload(ChannelConfig config);
    }

    public ChannelListItem(AppContext context, ChartStyle settings, DeviceChannel channel, ChannelConfig data, Collection<Integer> visibleChannels, Collection<Integer> enabledChannels, int color, Provider provider) {
        super(8, color, 0);
        this.provider = provider;
        this.settings = settings;
        this.channel = channel;
        this.loadedData = data;
        this.visibleChannels = visibleChannels;
        this.enabledChannels = enabledChannels;
        // The title is formatted once here from the channel id and is reused for display and
        // sorting.
        this.title = context.getLocaleFormatter().formatDeltaLabel(channel.channelId);
    }

    @Override
    public final String getTitle() {
        return this.title;
    }

    @Override
    public final Action2 getStartIcon() {
        final ChannelListItem item = this;
        return new Action2() {
            @Override
            public final void execute(Object data) {
                // Toggles the state: if a configuration is loaded it is handed back to the
                // provider and dropped; otherwise a new one is loaded for this channel.
                if (item.loadedData != null) {
                    item.provider.unload(item.loadedData);
                    item.loadedData = null;
                } else {
                    item.loadedData = item.provider.load(item.channel);
                }
                // listenerRef is optional and may yield null; a change is signalled only when a
                // listener is still present.
                ListItem.Listener listener = item.listenerRef != null ? item.listenerRef.get() : null;
                if (listener != null) {
                    listener.onItemChanged();
                }
            }
        };
    }

    @Override
    public final void onActivate() {
        // Activation resets the row to the unloaded state and redraws it, so the start icon will
        // load again on the next tap.
        this.loadedData = null;
        ListItem.Listener listener = listenerRef != null ? listenerRef.get() : null;
        if (listener != null) {
            listener.onItemChanged();
        }
    }

    @Override
    public final ColorItem getItemAt(int index) {
        final ChannelListItem item = this;
        return new ColorItem() {
            @Override
            public final boolean isVisible() {
                // The index is checked against the shared visible-id collection on every call, so
                // visibility follows later changes to that collection.
                return item.visibleChannels.contains(index);
            }

            @Override
            public final boolean isEnabled() {
                // A slot is enabled only if its index is allowed, data is loaded, the colors list
                // reaches the index and the stored style is nonzero. For example, with colors [3,
                // 0] index 1 is disabled and index 2 is out of range.
                boolean enabled = item.enabledChannels.contains(index) && item.loadedData != null;
                ChannelConfig data = item.loadedData;
                if (enabled && data.colors.size() > index && data.colors.get(index) != 0) {
                    return true;
                }
                return false;
            }

            @Override
            public final int getColor() {
                // The same range and nonzero checks as isEnabled apply, but without the
                // enabled-channel test; a missing slot maps to color 0.
                if (item.loadedData != null && item.loadedData.colors.size() > index && item.loadedData.colors.get(index) != 0) {
                    return ChartStyle.colorForStyle(item.loadedData.colors.get(index));
                }
                return 0;
            }
        };
    }

    @Override
    public final int compareTo(Object o) {
        return compareOrder((ListItem) o);
    }

    @Override
    public final int compareOrder(ListItem other) {
        int cmp = super.compareOrder(other);
        if (cmp == 0 && other instanceof ChannelListItem) {
            // Rows that tie under the base order are sorted alphabetically by their formatted
            // title.
            return this.title.compareTo(other.getTitle());
        }
        return cmp;
    }
}
