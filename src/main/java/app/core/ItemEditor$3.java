package app.core;

public final class ItemEditor$3 extends CheckableItem {
    private ItemEditor editor;

    public ItemEditor$3(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    @Override
    public final boolean isChecked() {
        return this.editor.item.flippedHorizontally;
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final boolean isVisible() {
        // Only type-3 gauges show the horizontal flip option.
        return this.editor.item.type == 3;
    }

    @Override
    public final void setChecked(boolean check) {
        // An unchanged value skips the dirty mark, the cluster event and the listener call.
        if (this.editor.item.flippedHorizontally != check) {
            GaugeConfig item = this.editor.item;
            if (item.flippedHorizontally != check) {
                item.flippedHorizontally = check;
                item.dirty = true;
            }
            this.editor.dispatcher.post(Chart.SessionEvent.GaugeCluster);
            this.editor.listener.onChanged();
        }
    }
}
