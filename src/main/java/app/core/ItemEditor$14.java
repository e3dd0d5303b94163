package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Channel picker for the gauge's current device. The channel list is built once, so a later device
 * change is not reflected in this instance.
 */
public final class ItemEditor$14 extends ChoiceField {
    private ItemEditor editor;
    private ArrayList<DeviceChannel> channels = new ArrayList();

    public ItemEditor$14(ItemEditor itemEditor) {
        this.editor = itemEditor;
        this.channels.addAll(
                GaugeHelper.findChannels(this.editor.itemList, this.editor.config, this.editor.item.selector.deviceSelector, true));
        // Labels are built from this sorted list, so label i always names channels.get(i).
        Collections.sort(this.channels,
                new ChannelComparators.SecondaryOrderComparator(this.editor.provider.getLabelProvider()));
    }

    @Override
    public final List<String> getLabels() {
        List<String> arrayList = new ArrayList();
        for (DeviceChannel deviceChannel : this.channels) {
            // Channel 0 gets a fixed resource label instead of a channel name.
            if (deviceChannel.channelId != 0) {
                arrayList.add(this.editor.provider.getLabelProvider().getChannelName(deviceChannel.channelId));
            } else {
                arrayList.add(this.editor.provider.getPrefs().getString(10, 46, ""));
            }
        }
        return arrayList;
    }

    @Override
    public final int getCount() {
        // Selected index, or 0 when the current selector is not among the channels.
        return Math.max(0, this.channels.indexOf(this.editor.item.selector));
    }

    @Override
    public final void select(int i) {
        // This check compares references, while the one below uses equals. An equal but distinct
        // selector therefore still posts the event and notifies the listener, without marking the
        // item dirty.
        if (this.editor.item.selector != this.channels.get(i)) {
            GaugeConfig item = this.editor.item;
            DeviceChannel deviceChannel = this.channels.get(i);
            if (item.selector == null || !item.selector.equals(deviceChannel)) {
                item.selector = deviceChannel;
                item.dirty = true;
            }
            this.editor.dispatcher.post(Chart.SessionEvent.GaugeCluster);
            this.editor.listener.onChanged();
        }
    }

    @Override
    public final boolean isVisible() {
        return this.editor.item.isNotAnalogShortcut();
    }
}
