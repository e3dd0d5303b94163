package app.core;

/**
 * Checkbox for item.scaleToMinMax. It is shown only for gauges passing isNotAnalogShortcut whose
 * channel has primary unit 6.
 */
public final class ItemEditor$1 extends CheckableItem {
    private ItemEditor editor;

    public ItemEditor$1(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    @Override
    public final boolean isChecked() {
        return this.editor.item.scaleToMinMax;
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final boolean isVisible() {
        return this.editor.item.isNotAnalogShortcut() && UnitTable.getPrimaryUnit(this.editor.item.selector.channelId) == 6;
    }

    @Override
    public final void setChecked(boolean check) {
        // A click that leaves the value unchanged posts no cluster event and does not notify the
        // listener.
        if (this.editor.item.scaleToMinMax != check) {
            GaugeConfig item = this.editor.item;
            if (item.scaleToMinMax != check) {
                item.scaleToMinMax = check;
                item.dirty = true;
            }
            this.editor.dispatcher.post(Chart.SessionEvent.GaugeCluster);
            this.editor.listener.onChanged();
        }
    }
}
