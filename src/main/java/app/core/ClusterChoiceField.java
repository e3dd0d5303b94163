/*
 * Offers each id from ClusterIds.listIds() as a choice labelled through the prefs and reports the
 * presenter's cluster by position. On a new choice it saves the old gauge list, loads the chosen
 * one, gives it to the chart and notifies the listener.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

public final class ClusterChoiceField extends ChoiceField {
    private ClusterPresenter presenter;
    private List<Integer> clusterIds = ClusterIds.listIds();
    public ClusterChoiceField(ClusterPresenter arg) {
        presenter = arg;
    }

    @Override
    public List<String> getLabels() {
        List<String> list = new ArrayList<>();
        for (int a : clusterIds) {
            list.add(presenter.appContext.getPrefs().audioTrackName(a));
        }
        return list;
    }

    @Override
    public int getCount() {
        // An id missing from the list makes indexOf return -1, which is clamped to position 0.
        return Math.max(0, clusterIds.indexOf(presenter.clusterId));
    }

    @Override
    public void select(int item) {
        if (presenter.clusterId == clusterIds.get(item)) {
            return;
        }
        // Saving first keeps edits to the old cluster before clusterList is replaced.
        ClusterStore.save(presenter.appContext, presenter.clusterId, presenter.clusterList);
        presenter.clusterId = clusterIds.get(item);
        presenter.clusterList = ClusterStore.load(presenter.appContext, presenter.clusterId, presenter.isRemote);
        presenter.gaugeState.clusters = presenter.clusterList;
        presenter.gaugeState.post(Chart.SessionEvent.GaugeCluster);
        presenter.listener.onDataRefreshed();
    }

    @Override
    public boolean isVisible() {
        return true;
    }
}
