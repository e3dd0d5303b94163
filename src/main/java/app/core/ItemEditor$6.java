package app.core;

public final class ItemEditor$6 extends Action2 {
    private ItemEditor editor;

    public ItemEditor$6(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    @Override
    public final void execute(Object mgr) {
        ClusterPresenter manager = this.editor.manager;
        // Selecting the already selected item clears the selection
        GaugeConfig target = manager.selectedItem != this.editor.item ? this.editor.item : null;
        GaugeList gaugeList = manager.gaugeList;
        // Both positions are read before selectedItem is replaced, so the view gets the old row
        // and the new row.
        int previousIndex = gaugeList.gauges.indexOf(manager.selectedItem);
        int newIndex = manager.gaugeList.gauges.indexOf(target);
        manager.selectedItem = target;
        manager.gaugeView.onSelectionChanged(previousIndex, newIndex);
    }
}
