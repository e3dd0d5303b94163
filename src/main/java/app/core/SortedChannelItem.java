/*
 * A list row for the channel selection of type 5 in one mode of a ChannelRegistry. The subtitle
 * lists the selected channel names, and the start icon opens a ChannelPicker on the available and
 * selected channels. onAction receives the picker's JSON result, stores it in the owner's vehicle
 * profile and refreshes the owner's items.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class SortedChannelItem extends ListItem {
    final int mode;
    final VehicleScreen owner;
    final AppContext context;
    final ChannelRegistry group;
    /**
     * Always 5; getSubtitle uses the same value as a literal.
     */
    final int channelType;

    public SortedChannelItem(VehicleScreen owner, int n, ChannelRegistry group, int mode) {
        super(1, 1, n);
        this.owner = owner;
        this.context = owner.appContext;
        this.group = group;
        this.channelType = 5;
        this.mode = mode;
    }

    @Override
    public final String getTitle() {
        // Mode 2 takes title string 2618; every other mode takes 2619.
        return context.getPrefs().getString(10, mode == 2 ? 2618 : 2619, "");
    }

    @Override
    public final String getSubtitle() {
        String title;
        Collection<Integer> ids = group.getSelectedChannel(5, mode).channelIds;
        if (ids.size() > 0) {
            // The ids are copied before sorting, so the registry's collection keeps its own order.
            List<Integer> sortedIds = new ArrayList<Integer>(ids);
            final SortedChannelItem item = this;
            Collections.sort(sortedIds, new Comparator() {
                @Override
                public final int compare(Object a, Object b) {
                    // Sorts by display name rather than by id. For example, names "B" and "A" give
                    // the subtitle "A, B".
                    return item.context.getPrefs().channelName((Integer) a).compareTo(item.context.getPrefs().channelName((Integer) b));
                }
            });
            StringBuilder sb = new StringBuilder();
            for (int type : sortedIds) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(context.getPrefs().channelName(type));
            }
            title = sb.toString();
        } else {
            // With no channels selected, the placeholder string 2620 is shown.
            title = context.getPrefs().getString(10, 2620, "");
        }
        return title;
    }

    @Override
    public final Action2 getStartIcon() {
        final SortedChannelItem item = this;
        return new Action2() {
            @Override
            public final void execute(Object data) {
                item.owner.screen.showHelp(ChannelPicker.createState(
                        item.context,
                        item.group.getChannelIds(item.channelType, true),
                        item.group.getSelectedChannel(item.channelType, item.mode)));
            }
        };
    }

    @Override
    public final boolean onAction(KeyValueStore args, int requestId) {
        // Only request 14 is handled, and it returns true even when the JSON yields no selection;
        // other codes return false so another handler can take them.
        if (requestId == 14) {
            ChannelConfig2 selection = context.getFileHelper().createResult()
                    .fromJson(args.getString("selectedChannels"), ChannelConfig2.class);
            if (selection != null) {
                // The selection is keyed by its device type and priority, so a new selection
                // replaces an earlier one for the same pair.
                int key = ChannelConfig2.packPair(selection.deviceType, selection.priority);
                owner.vehicleProfile.selectedChannels.put(key, selection);
                // The profile store is updated and saved only for local owners; in every case the
                // owner's items are refreshed.
                if (owner.isLocal) {
                    owner.appContext.profileStore.update(owner.vehicleProfile);
                    owner.appContext.profileStore.save();
                }
                owner.refreshItems();
            }
            return true;
        }
        return false;
    }
}
