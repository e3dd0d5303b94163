package app.core;

/**
 * Background alpha slider. Progress 0..6 maps to backgroundAlpha 0..0.6; for example, progress 3
 * gives 0.3.
 */
public final class ItemEditor$12 extends ProgressItem {
    private ItemEditor editor;

    public ItemEditor$12(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    @Override
    public final void onStop() {
        // Commit and event are held back until dragging stops; setProgress only updates the item.
        super.onStop();
        GaugeHelper.commitItem(this.editor.itemList, this.editor.item, this.editor.config, false, false);
        this.editor.dispatcher.post(Chart.SessionEvent.GaugeCluster);
        this.editor.listener.onChanged();
    }

    @Override
    public final float getMax() {
        return 6.0f;
    }

    @Override
    public final float getProgress() {
        return this.editor.item.backgroundAlpha * 10.0f;
    }

    @Override
    public final void setProgress(float progress) {
        GaugeConfig item = this.editor.item;
        float backgroundAlpha = (progress / 10.0f) + 0.0f;
        if (item.backgroundAlpha != backgroundAlpha) {
            item.backgroundAlpha = backgroundAlpha;
            item.dirty = true;
        }
        this.editor.listener.onChanged();
    }

    @Override
    public final boolean isEnabled() {
        // Disabled for type-3 gauges and for the analog type-1 gauge on channel 3.
        return (this.editor.item.type != 1 || !this.editor.item.analog || this.editor.item.selector.channelId != 3)
                && this.editor.item.type != 3;
    }
}
