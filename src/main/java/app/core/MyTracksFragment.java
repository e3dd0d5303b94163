/*
 * Shows a RecyclerView list of tracks with an empty-state text beside it. onCreateView inflates
 * the layout and sets up the list. onActivityCreated then builds a TrackListPresenter from the
 * host activity's presenter and attaches the adapter, so the list must exist first. Resume, pause
 * and destroy are passed on to the presenter. The presenter's callbacks come back through
 * BaseItem.Callback and are relayed to the adapter's observable or to view visibility.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrinia.pro.R;

// Fragment listing the user's own tracks.
public final class MyTracksFragment extends FragmentResultDispatcher
        implements BaseItem.Callback {

    private TextView emptyText;
    private TrackListAdapter adapter;
    private BaseItem presenter;
    private RecyclerView recyclerView;

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a TrackListActivity whose presenter is a TrackTabsPresenter; any other
        // host fails the cast.
        TrackListActivity activity = (TrackListActivity) getActivity();
        presenter = new TrackListPresenter((TrackTabsPresenter) activity.presenter, this);
        // State is restored with null arguments, so the presenter starts fresh each time the
        // activity is created.
        presenter.restoreState(null, null);

        adapter = new TrackListAdapter(getContext(), presenter);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_track_list_mytracks, container, false);
        emptyText = (TextView) view.findViewById(R.id.empty_text);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);

        getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        Context context = getContext();
        // The decoration is added once here; a new view from a later onCreateView gets its own.
        recyclerView.addItemDecoration(new ItemListener(context));

        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The presenter is only set in onActivityCreated, so lifecycle calls that come before it
        // are ignored.
        if (presenter != null) {
            presenter.resume();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (presenter != null) {
            presenter.pause();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.destroy();
        }
    }

    @Override
    public final void onDataChanged() {
        // The list is shown when isSelectable is true. INVISIBLE keeps its space in the layout.
        int visibility = presenter.isSelectable() ? View.VISIBLE : View.INVISIBLE;
        recyclerView.setVisibility(visibility);

        // The empty text is shown when isExpanded is true.
        int emptyVisibility = !presenter.isExpanded() ? View.INVISIBLE : View.VISIBLE;
        emptyText.setVisibility(emptyVisibility);
    }

    @Override
    public final void onRefresh() {
        // Every item is rebound; the range callbacks below tell the list only which positions
        // moved.
        adapter.observable.notifyChanged();
    }

    @Override
    public final void onItemRangeInserted(int positionStart, int itemCount) {
        adapter.observable.notifyItemRangeInserted(positionStart, itemCount);
    }

    @Override
    public final void onItemRangeRemoved(int positionStart, int itemCount) {
        adapter.observable.notifyItemRangeRemoved(positionStart, itemCount);
    }
}
