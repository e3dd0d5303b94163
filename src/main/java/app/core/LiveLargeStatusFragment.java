/*
 * Lists one status row per channel of a LiveGaugePresenter, followed by one fixed-height footer
 * spacer. onCreateView inflates the layout and creates the adapter, but onActivityCreated attaches
 * it only once a presenter exists. Each bind builds a fresh ObdDeviceStatus for its channel and
 * stores it in presenter.channelViews under the channel builder's index, wrapped in a
 * WeakReference so that the map alone keeps no controller alive. The adapter reads the presenter's
 * channel list on every call, so counts and view types follow its current size.
 */
package app.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrinia.pro.R;

import java.lang.ref.WeakReference;

public final class LiveLargeStatusFragment extends CoFragment {
    private LiveLargeStatusFragment.StatusAdapter statusAdapter;
    private RecyclerView list;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view for its container to add.
        View view = inflater.inflate(R.layout.fragment_live_large_status, container, false);
        this.list = (RecyclerView) view.findViewById(R.id.list);
        RecyclerView list = this.list;
        list.setLayoutManager(new LinearLayoutManager(this.getContext()));
        this.statusAdapter = new LiveLargeStatusFragment.StatusAdapter();
        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a presenter the list stays without an adapter and shows no rows.
        if ((LiveGaugePresenter) this.presenter != null) {
            final LiveGaugePresenter presenter = (LiveGaugePresenter) this.presenter;
            if (presenter != null) {
                this.list.setAdapter(this.statusAdapter);
            }
        }

    }

    @Override
    public final EditorPage createPresenter(ViewTag viewTag, EditorPage parent) {
        // The parent must be a Environment2, or this cast fails.
        return new LiveGaugePresenter((Environment2) parent, viewTag);
    }


    /**
     * Row type 0 is a channel status row and type 1 the footer; getItemViewType and
     * onCreateViewHolder must agree on these values.
     */
    final class StatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LiveLargeStatusFragment.StatusViewHolder statusHolder = (LiveLargeStatusFragment.StatusViewHolder) holder;
            // Footer holders have nothing to bind.
            if (!statusHolder.footer) {
                LiveStatusItemView item = (LiveStatusItemView) statusHolder.itemView;
                LiveGaugePresenter presenter = (LiveGaugePresenter) LiveLargeStatusFragment.this.presenter;
                BaseConnection connection = presenter.channels.get(position);
                // The loading flag is read from the session at bind time, so a row bound earlier
                // keeps the value it had then.
                ObdDeviceStatus status = new ObdDeviceStatus(presenter, presenter.liveGauge,
                        connection, presenter.track, presenter.session.isLoading());
                // A later bind for the same channel index replaces the earlier entry.
                presenter.channelViews.put(connection.builder.index, new WeakReference<>(status));
                item.setController(status);
            }

        }

        // One row per channel plus a trailing footer spacer
        @Override
        public final int getItemCount() {
            return ((LiveGaugePresenter) LiveLargeStatusFragment.this.presenter).channels.size() + 1;
        }

        @Override
        public final int getItemViewType(int position) {
            // With 3 channels, positions 0 to 2 give type 0 and position 3, the extra one from
            // getItemCount, gives type 1.
            return position < ((LiveGaugePresenter) LiveLargeStatusFragment.this.presenter).channels.size() ? 0 : 1;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            StatusViewHolder holder;
            if (viewType == 1) {
                View footerView = new FrameLayout(LiveLargeStatusFragment.this.getContext());
                // Width -1 is MATCH_PARENT; the height comes from the live_device_status_footer
                // dimension.
                footerView.setLayoutParams(new AbsListView.LayoutParams(-1,
                        LiveLargeStatusFragment.this.getResources().getDimensionPixelSize(
                                R.dimen.live_device_status_footer)));
                holder = LiveLargeStatusFragment.this.new StatusViewHolder(footerView, true);
            } else {
                LiveStatusItemView itemView = new LiveStatusItemView(LiveLargeStatusFragment.this.getContext());
                holder = LiveLargeStatusFragment.this.new StatusViewHolder(itemView, false);
            }

            return holder;
        }

    }

    final class StatusViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set once at creation and checked in onBindViewHolder to skip binding for the spacer.
         */
        final boolean footer;

        public StatusViewHolder(View view, boolean footer) {
            super(view);
            this.footer = footer;
        }
    }
}
