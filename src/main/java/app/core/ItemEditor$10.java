package app.core;

public final class ItemEditor$10 extends Action2 {
    private ItemEditor editor;

    public ItemEditor$10(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    @Override
    public final void execute(Object mgr) {
        ClusterPresenter manager = this.editor.manager;
        // Uses the presenter's gaugeList and session, not this editor's itemList and config. The
        // index from addGauge is the one reported to the view.
        GaugeConfig newGaugeConfig = GaugeHelper.newGaugeConfig();
        int index = manager.gaugeList.addGauge(newGaugeConfig);
        GaugeHelper.commitItem(manager.gaugeList, newGaugeConfig, manager.session, false, true);
        manager.gaugeState.post(Chart.SessionEvent.GaugeCluster);
        manager.gaugeView.onGaugeAdded(index);
    }
}
