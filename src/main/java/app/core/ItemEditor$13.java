package app.core;

import java.util.List;

/**
 * Position picker over the editor's choices. Its labels come from choiceNames, which is built in
 * the same order.
 */
public final class ItemEditor$13 extends ChoiceField {
    private ItemEditor editor;

    public ItemEditor$13(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    @Override
    public final List<String> getLabels() {
        return this.editor.choiceNames;
    }

    @Override
    public final int getCount() {
        // Returns the selected index. A position not found in choices falls back to 0.
        return Math.max(0, this.editor.choices.indexOf(this.editor.item.position));
    }

    @Override
    public final void select(int i) {
        // i must index into choices, and item.position must be non-null because equals is called
        // on it.
        StatusFlags statusFlags = this.editor.choices.get(i);
        if (!this.editor.item.position.equals(statusFlags)) {
            GaugeConfig item = this.editor.item;
            if (!item.position.equals(statusFlags)) {
                item.position = statusFlags;
                item.dirty = true;
            }
            ItemEditor itemEditor = this.editor;
            GaugeHelper.commitItem(itemEditor.itemList, this.editor.item, this.editor.config, false, false);
            this.editor.dispatcher.post(Chart.SessionEvent.GaugeCluster);
            this.editor.listener.onChanged();
        }
    }

    @Override
    public final boolean isVisible() {
        return true;
    }
}
