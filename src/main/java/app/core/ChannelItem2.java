/*
 * List item for one channel of a vehicle screen. It caches the channel's display name as its title
 * when built and tries to resolve the channel equation into detail. The start icon passes channel
 * editor arguments, including the ids of channels that share its device type, to the screen's
 * showList. The end icon is hidden for read-only channels and asks a choice handled by
 * RenameCallback. onAction applies a saved channel under id 12 through the parent's saveChannel.
 */
package app.core;

public final class ChannelItem2 extends ListItem {
    public final VehicleScreen parent;
    final ChannelRegistry group;
    public final ChannelStore settings;
    public final DeviceInfo2 channel;
    public SensorValue detail;
    final boolean readOnly;
    private final String label;
    public String subtitle;

    public ChannelItem2(int viewType, int groupOrder, VehicleScreen parent, ChannelRegistry group, DeviceInfo2 channel, boolean isEmbedded) {
        super(13, viewType, groupOrder);
        this.parent = parent;
        this.group = group;
        settings = parent.channelStore;
        this.channel = channel;
        this.readOnly = isEmbedded;
        // Computed once, so the title keeps this name for the life of the item even if the channel
        // name changes later.
        label = parent.appContext.getPrefs().channelName(channel.channelId);
        try {
            detail = parent.preferences.resolve(channel.equation);
        } catch (IndexTriple exception) {
            // detail stays unset when the equation cannot be parsed
        }
        subtitle = null;
    }

    @Override
    public final Action2 getEndIcon() {
        var item = this;
        return new Action2() {
            @Override
            public final boolean isVisible() {
                return !item.readOnly;
            }

            @Override
            public final void execute(Object arg) {
                VehicleScreen parent = item.parent;
                ChannelItem2 self = item;
                HomeNavigator navigator = parent.screen;
                String title = parent.appContext.getPrefs().getString(10, 3501, "");
                FormatSettings2 formats = parent.appContext.getPrefs();
                String channelName = parent.appContext.getPrefs().channelName(self.channel.channelId);
                navigator.askChoice(title, String.format(formats.getString(10, 3502, ""),  channelName), new RenameCallback(parent, self));
            }
        };
    }

    @Override
    public final Action2 getStartIcon() {
        var item = this;
        return new Action2() {
            @Override
            public final void execute(Object arg) {
                item.parent.screen.showList(ChannelEditorPresenter.createArguments(item.parent.appContext, item.channel, item.group.getChannelIds(item.channel.deviceType, false), item.readOnly));
            }
        };
    }

    @Override
    public final String getTitle() {
        return label;
    }

    @Override
    public final String getSubtitle() {
        return subtitle;
    }

    @Override
    public final int compareOrder(ListItem other) {
        // Base order decides first, and only ties against another channel item fall back to
        // titles, compared with String.compareTo and a null title sorting first. Example: equal
        // base order with titles "Oil" and "Speed" gives a negative result, so "Oil" comes first.
        int result = super.compareOrder(other);
        if (result == 0 && other instanceof ChannelItem2) {
            String title = label;
            String otherTitle = other.getTitle();
            if (title != null && otherTitle != null)
                result = title.compareTo(otherTitle);
            else if (title == null && otherTitle == null)
                result = 0;
            else if (title == null)
                result = -1;
            else
                result = 1;
        }
        return result;
    }

    @Override
    public final boolean onAction(KeyValueStore arguments, int id) {
        boolean handled;
        if (id == 12) {
            int originalChannelId = arguments.getInt("originalChannelId");
            // The original id is passed along with the decoded channel; a result that decodes to
            // null is skipped, but id 12 still counts as handled.
            DeviceInfo2 savedItem = parent.appContext.getFileHelper().createResult().fromJson(arguments.getString("savedChannel"), DeviceInfo2.class);
            if (savedItem != null)
                parent.saveChannel(originalChannelId, savedItem);
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public final int compareTo(Object other) {
        // The argument must be a ListItem, otherwise the cast throws ClassCastException.
        return compareOrder((ListItem) other);
    }
}
