package app.core;

public final class ItemEditor$4 extends CheckableItem2 {
    private ItemEditor editor;

    public ItemEditor$4(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    @Override
    public final boolean isEnabled() {
        return this.editor.item.isNotAnalogShortcut();
    }

    /**
     * Removes the gauge from both the gauges list and the gaugeIds set.
     */
    @Override
    public final void execute(Object mgr) {
        ClusterPresenter manager = this.editor.manager;
        GaugeConfig item = this.editor.item;
        GaugeList gaugeList = manager.gaugeList;
        int index = gaugeList.gauges.indexOf(item);
        // The event, view callback and listener run even when nothing was removed. In that case
        // index is -1.
        if (index >= 0 && item.isNotAnalogShortcut()) {
            gaugeList.gauges.remove(index);
            gaugeList.gaugeIds.remove(Integer.valueOf(item.id));
            gaugeList.dirty = true;
        }
        manager.gaugeState.post(Chart.SessionEvent.GaugeCluster);
        manager.gaugeView.onGaugeRemoved(index);
        this.editor.listener.onChanged();
    }
}
