package app.core;

import java.util.List;

public final class ItemEditor$15 extends ChoiceField {
    private ItemEditor editor;

    public ItemEditor$15(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    @Override
    public final List<String> getLabels() {
        return this.editor.entryNames;
    }

    /**
     * Selected device index, or 0 when not found. The constructor adds the current device, so it
     * is normally present.
     */
    @Override
    public final int getCount() {
        return Math.max(0, this.editor.sortedEntries.indexOf(this.editor.item.selector.deviceSelector));
    }

    /**
     * sortedEntries is null when the editor was built with a null item.
     */
    @Override
    public final void select(int i) {
        if (this.editor.item.selector.deviceSelector == null || !this.editor.item.selector.deviceSelector.equals(
                this.editor.sortedEntries.get(i))) {
            GaugeConfig item = this.editor.item;
            // Keeps the sub-device and channel ids and swaps only the device.
            DeviceChannel deviceChannel = new DeviceChannel(this.editor.sortedEntries.get(i), this.editor.item.selector.subDeviceId,
                    this.editor.item.selector.channelId);
            if (item.selector == null || !item.selector.equals(deviceChannel)) {
                item.selector = deviceChannel;
                item.dirty = true;
            }
            // This is the only row in this editor that commits with the first flag set to true.
            GaugeHelper.commitItem(this.editor.itemList, this.editor.item, this.editor.config, true, false);
            this.editor.dispatcher.post(Chart.SessionEvent.GaugeCluster);
            this.editor.listener.onChanged();
        }
    }

    @Override
    public final boolean isVisible() {
        return this.editor.item.isNotAnalogShortcut();
    }
}
