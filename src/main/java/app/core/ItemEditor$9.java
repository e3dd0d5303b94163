package app.core;

/**
 * Size slider. Progress 0..5 maps to sizePercent 0.5..1.0; for example, progress 2.5 gives 0.75.
 */
public final class ItemEditor$9 extends ProgressItem {
    private ItemEditor editor;

    public ItemEditor$9(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    @Override
    public final void onStop() {
        // The commit and the cluster event happen only when dragging stops. setProgress only marks
        // the item dirty and notifies the listener.
        super.onStop();
        GaugeHelper.commitItem(this.editor.itemList, this.editor.item, this.editor.config, false, false);
        this.editor.dispatcher.post(Chart.SessionEvent.GaugeCluster);
        this.editor.listener.onChanged();
    }

    @Override
    public final float getMax() {
        return 5.0f;
    }

    @Override
    public final float getProgress() {
        return (this.editor.item.sizePercent - 0.5f) * 10.0f;
    }

    @Override
    public final void setProgress(float progress) {
        GaugeConfig item = this.editor.item;
        float sizePercent = (progress / 10.0f) + 0.5f;
        if (item.sizePercent != sizePercent) {
            item.sizePercent = sizePercent;
            item.dirty = true;
        }
        this.editor.listener.onChanged();
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }
}
