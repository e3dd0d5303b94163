package app.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The graph pane of the analysis screen: a GraphView drawn by a GraphPresenter over the analysis
 * screen's chart.
 */
public final class GraphFragment extends CoFragment implements GraphPresenter.Callbacks {
    private GraphView graphView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        graphView = new GraphView(inflater.getContext());
        return graphView;
    }

    @Override
    public final void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        if (presenter != null) {
            graphView.setController((GraphPresenter) presenter);
        }
    }

    @Override
    protected final EditorPage createPresenter(ViewTag navigator, EditorPage parent) {
        return new GraphPresenter(AppSingleton.getInstance(), (ViewContainer) parent, this);
    }

    /**
     * The layers are about to be rebuilt; the view waits for endUpdate before laying out.
     */
    @Override
    public final void beginUpdate() {
        graphView.needsLayout = true;
    }

    /**
     * The layers were rebuilt: the overlays are laid out and drawn again.
     */
    @Override
    public final void endUpdate() {
        graphView.requestLayout();
        graphView.invalidate();
    }
}
