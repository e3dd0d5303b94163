/*
 * Android fragment that shows a list in a RecyclerView with empty, sign-in and progress overlays,
 * driven by a BaseItem presenter. onCreateView finds the views, and onActivityCreated then builds
 * the presenter and the adapter. Presenter callbacks therefore need both steps done first.
 * Lifecycle calls are forwarded to the presenter, and the Callback methods turn presenter state
 * into view visibility and adapter notifications.
 */
package app.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrinia.pro.R;

public final class TrackListLibraryFragment
        extends FragmentResultDispatcher
        implements BaseItem.Callback {

    private TrackListAdapter adapter;
    private RecyclerView recyclerView;
    private View emptyView;
    private View signInView;
    private View progressView;
    private BaseItem presenter;

    public TrackListLibraryFragment() {
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a TrackListActivity whose presenter is a TrackTabsPresenter; any other
        // host throws ClassCastException.
        final TrackListActivity activity = (TrackListActivity) getActivity();

        this.presenter = new TrackListFragment((TrackTabsPresenter) activity.presenter, this);
        // Both arguments are null, so the presenter starts without arguments or saved state even
        // after the fragment is recreated.
        this.presenter.restoreState(/* argument */ null, /* savedInstanceState */  null);

        this.adapter = new TrackListAdapter(getContext(), this.presenter);
        // recyclerView is already set, because the framework runs onCreateView before
        // onActivityCreated.
        this.recyclerView.setAdapter(this.adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_track_list_library, container, false);

        this.emptyView = rootView.findViewById(R.id.track_list_library_empty);
        this.signInView = rootView.findViewById(R.id.track_list_library_signin);
        this.progressView = rootView.findViewById(R.id.track_list_library_progress);
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.recyclerView.addItemDecoration(new ItemListener(getContext()));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // presenter stays null until onActivityCreated, which is why every lifecycle hook checks
        // it.
        if (this.presenter != null) {
            this.presenter.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.presenter != null) {
            this.presenter.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.presenter != null) {
            this.presenter.destroy();
        }
    }

    @Override
    public void onDataChanged() {
        // Each view follows one presenter flag on its own, so several may show at once. INVISIBLE
        // keeps a view's layout space, whereas GONE would release it.
        this.recyclerView.setVisibility(this.presenter.isSelectable() ? View.VISIBLE : View.INVISIBLE);
        this.emptyView.setVisibility(this.presenter.isExpanded() ? View.VISIBLE : View.INVISIBLE);
        this.signInView.setVisibility(this.presenter.isEnabled() ? View.VISIBLE : View.INVISIBLE);
        this.progressView.setVisibility(this.presenter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onRefresh() {
        // Rebinds every row. Inserted and removed ranges below use the finer notifications instead.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemRangeInserted(int index, int count) {
        // Range notifications let RecyclerView update only the affected rows; index and count come
        // straight from the presenter.
        this.adapter.notifyItemRangeInserted(index, count);
    }

    @Override
    public void onItemRangeRemoved(int index, int count) {
        this.adapter.notifyItemRangeRemoved(index, count);
    }

}
