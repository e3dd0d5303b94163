package app.core;

public final class ItemEditor$18 extends CheckableItem2 {
    private ItemEditor editor;

    public ItemEditor$18(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    /**
     * Enabled only while the item is in the list and getAdjacentIndex finds a neighbour in the
     * false direction.
     */
    @Override
    public final boolean isEnabled() {
        GaugeList gaugeList = this.editor.itemList;
        GaugeConfig gaugeConfig = this.editor.item;
        int index = gaugeList.gauges.indexOf(gaugeConfig);
        return index >= 0 && gaugeList.getAdjacentIndex(index, false) >= 0;
    }

    @Override
    public final void execute(Object mgr) {
        this.editor.manager.reorderItem(this.editor.item, false);
        this.editor.listener.onChanged();
    }
}
