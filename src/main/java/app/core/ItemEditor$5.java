package app.core;

/**
 * One checkbox per timer mode. Each instance toggles only its own mode in item.timerModes.
 */
public final class ItemEditor$5 extends CheckableItem {
    private ItemEditor editor;
    private int mode;

    public ItemEditor$5(ItemEditor itemEditor, int mode) {
        this.editor = itemEditor;
        this.mode = mode;
    }

    @Override
    public final boolean isChecked() {
        return this.editor.item.timerModes.contains(this.mode);
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final boolean isVisible() {
        // Only type-2 gauges show timer modes.
        return this.editor.item.type == 2;
    }

    @Override
    public final void setChecked(boolean check) {
        if (this.editor.item.timerModes.contains(this.mode) != check) {
            this.editor.item.setTimerMode(this.mode, check);
            this.editor.dispatcher.post(Chart.SessionEvent.GaugeCluster);
            this.editor.listener.onChanged();
        }
    }
}
