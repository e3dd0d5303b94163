package app.core;

public final class ItemEditor$2 extends CheckableItem {
    private ItemEditor editor;
    private boolean canUse;

    public ItemEditor$2(ItemEditor itemEditor) {
        this.editor = itemEditor;
        // Evaluated once, when the row is built. Later changes to what checkEnabled returns are
        // not seen by this row.
        this.canUse = this.editor.enableChecker.checkEnabled(this.editor.item, true);
    }

    @Override
    public final boolean isChecked() {
        // Shows unchecked whenever canUse is false, even if item.enabled is true.
        return this.editor.item.enabled && this.canUse;
    }

    @Override
    public final boolean isEnabled() {
        return this.canUse;
    }

    @Override
    public final boolean isVisible() {
        return true;
    }

    @Override
    public final void setChecked(boolean check) {
        // Does nothing while canUse is false, so the flag cannot be changed from this row.
        if (this.editor.item.enabled != check && this.canUse) {
            GaugeConfig item = this.editor.item;
            if (item.enabled != check) {
                item.enabled = check;
                item.dirty = true;
            }
            this.editor.dispatcher.post(Chart.SessionEvent.GaugeCluster);
            this.editor.listener.onChanged();
        }
    }
}
