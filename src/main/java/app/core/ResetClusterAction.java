/*
 * Asks the user to confirm through the message bus, using two pref strings. Only on confirmation
 * does it commit the presenter's cluster list, repost the gauge-cluster event and refresh the
 * listener.
 */
package app.core;

public final class ResetClusterAction extends CheckableItem2 {
    final ClusterPresenter presenter;

    public ResetClusterAction(ClusterPresenter arg) {
        presenter = arg;
    }

    @Override
    public void execute(Object arg) {
         presenter.messageBus.askChoice(
                  presenter.appContext.getPrefs().getString(10, 211, ""),
                  presenter.appContext.getPrefs().getString(10, 212, ""),
            new HomeNavigator.Callback()
            {
                @Override
                public void run2()
                {
                    ClusterStore.commit(presenter.clusterList, presenter.isRemote);
                    // The event is posted after the commit so views redraw from the committed
                    // list.
                    presenter.gaugeState.post(Chart.SessionEvent.GaugeCluster);
                    presenter.listener.onDataRefreshed();
                }
            }
        );
    }
}
