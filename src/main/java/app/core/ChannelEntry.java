/*
 * A list row for one InfoRecord in a channel group of a VehicleScreen. The title and subtitle come
 * from the app's formatter and string preferences. The end icon asks for confirmation before
 * VehicleScreen.EntryConfirmListener acts on the entry. The collapsed icon opens an editor page
 * for the record.
 */
package app.core;

public final class ChannelEntry extends ListItem {
    final VehicleScreen owner;
    public final InfoRecord channel;
    final ChannelRegistry group;

    public ChannelEntry(VehicleScreen owner, ChannelRegistry group, InfoRecord channel) {
        // Calls the base ListItem with the fixed kind 15 and zero for the other two values.
        super(15, 0, 0);
        this.owner = owner;
        this.channel = channel;
        this.group = group;
    }

    @Override
    public final String getTitle() {
        return owner.appContext.getLocaleFormatter().getValueText(this.channel);
    }

    @Override
    public final String getSubtitle() {
        // The subtitle is looked up in string table 13 under the record's infoId; the fallback is
        // an empty string.
        return owner.appContext.getPrefs().getString(13, this.channel.infoId, "");
    }

    @Override
    public final Action2 getEndIcon() {
        final ChannelEntry item = this;
        return new Action2() {
            @Override
            public final void execute(Object data) {
                // Shows a two-button choice whose message is the format string 3502 filled with
                // this entry's display text; the listener receives the owner and this item.
                owner.screen.askChoice(
                        owner.appContext.getPrefs().getString(10, 3501, ""),
                        String.format(owner.appContext.getPrefs().getString(10, 3502, ""), owner.appContext.getLocaleFormatter().getValueText(item.channel)),
                        new VehicleScreen.EntryConfirmListener(owner, item));
            }

            @Override
            public final boolean isVisible() {
                // Records with infoId 8 get no end icon, so they cannot be confirmed through this
                // row.
                return item.channel.infoId != 8;
            }
        };
    }

    @Override
    public final int compareTo(Object o) {
        return compareOrder((ListItem) o);
    }

    @Override
    public final int compareOrder(ListItem other) {
        // Ties under the base ordering between two channel entries are broken by InfoTypeOrder on
        // their infoIds; other item types keep the base result.
        int cmp = super.compareOrder(other);
        if (cmp == 0 && other instanceof ChannelEntry) {
            return InfoTypeOrder.compare(owner.appContext, channel.infoId, ((ChannelEntry) other).channel.infoId);
        }
        return cmp;
    }

    @Override
    public final Action2 getCollapsedIcon() {
        final ChannelEntry item = this;
        return new Action2() {
            @Override
            public final void execute(Object data) {
                // The editor arguments include every infoId currently in the group, so the page
                // can tell which ids are already taken.
                owner.screen.removePreference(InfoEditorPage.createArguments(owner.appContext, item.channel, item.group.infoById.keySet()));
            }
        };
    }
}
