package app.core;

/**
 * Analog toggle. It is hidden for an analog type-1 gauge on channel 3, so that gauge cannot be
 * switched back from this row.
 */
public final class ItemEditor$7 extends CheckableItem {
    private ItemEditor editor;

    public ItemEditor$7(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    @Override
    public final boolean isChecked() {
        return this.editor.item.analog && this.editor.item.isDisplayable();
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final boolean isVisible() {
        return this.editor.item.isDisplayable()
                && (this.editor.item.type != 1 || !this.editor.item.analog || this.editor.item.selector
                .channelId != 3);
    }

    @Override
    public final void setChecked(boolean check) {
        // Compares against the shown state, which is false for a non-displayable item even when
        // analog is set.
        if ((this.editor.item.analog && this.editor.item.isDisplayable()) != check) {
            GaugeConfig item = this.editor.item;
            if (item.analog != check) {
                item.analog = check;
                item.dirty = true;
            }
            // The commit runs before the cluster event is posted and before the listener is
            // called.
            GaugeHelper.commitItem(this.editor.itemList, this.editor.item, this.editor.config, false, true);
            this.editor.dispatcher.post(Chart.SessionEvent.GaugeCluster);
            this.editor.listener.onChanged();
        }
    }
}
