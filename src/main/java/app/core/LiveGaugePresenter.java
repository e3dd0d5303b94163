/*
 * Drives the live gauge screen. restoreState must succeed before start: it takes the owner's
 * track, builds a ChannelDataSource and a ChartConfig2 of the LiveGauge kind, and copies and sorts
 * the connection list. start posts GaugeUpdateTask, which runs every 200 ms and reposts itself
 * until stop removes it. Each run passes the track's samples to the data source and refreshes
 * every status view still alive. handleResult stores a chosen channel config in the current
 * profile and pushes it out to the connections.
 */
package app.core;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

// Presenter for the live gauge screen.

public final class LiveGaugePresenter extends Presenter {
    public TrackSession track;
    final AppContext appContext;
    public ChartConfig2 liveGauge;
    ChannelDataSource gauge;
    public final HomeNavigator session;
    public List<BaseConnection> channels;
    /**
     * Views are held through weak references, so a view that has been collected is skipped by the
     * update task rather than kept alive.
     */
    public HashMap<Integer, WeakReference<ObdDeviceStatus>> channelViews;
    private final GaugeUpdateTask updateTask;
    private final Environment2 owner;
    final TaskExecutor handler;

    public LiveGaugePresenter(Environment2 owner, HomeNavigator host) {
        this.owner = owner;
        this.appContext = owner.appContext;
        this.session = host;
        this.channels = new ArrayList<BaseConnection>();
        this.channelViews = new HashMap<Integer, WeakReference<ObdDeviceStatus>>();
        this.updateTask = new GaugeUpdateTask();
        this.handler = appContext.getFileHelper().createTask();
    }

    @Override
    public final HomeNavigator getErrorInfo() {
        return this.session;
    }

    @Override
    public final AppContext getSessionInfo() {
        return this.appContext;
    }

    @Override
    public final boolean restoreState(KeyValueStore state, KeyValueStore saved) {
        // It returns false when there is no state or the owner has no track; the data source and
        // gauge config are then left unbuilt.
        if (state == null) {
            return false;
        }
        this.track = this.owner.track;
        if (this.track == null) {
            return false;
        }

        this.gauge = new ChannelDataSource(this.appContext, null, this.track, true, false, false, null);

        ChartConfig2.WidgetKindValue widgetKind = ChartConfig2.WidgetKindValue.LiveGauge;
        ChannelDataSource dataSource = this.gauge;
        AppContext appContext = this.appContext;
        ChartStyle style = appContext.createSessionRecorder();
        // The mode is set before initialize, so the style is initialized for the live gauge kind.
        style.mode = widgetKind;
        style.initialize();
        this.liveGauge = new ChartConfig2(dataSource, style, widgetKind);
        this.liveGauge.pipPlaceholderVisible = true;

        this.channels.addAll(this.appContext.connectionManager.connections);
        // Sorted by ChannelComparator: builder code first, then index.
        Collections.sort(this.channels, new ChannelComparator());
        return true;
    }

    @Override
    public final void start() {
        // The first update runs after 200 ms; GaugeUpdateTask then reposts itself at the same
        // interval.
        this.handler.postDelayed(this.updateTask, 200);
    }

    @Override
    public final void stop() {
        // Only the pending post is removed, and the task reposts itself only from run, so this
        // ends the cycle once no run is in progress.
        this.handler.removeCallbacks(this.updateTask);
    }

    @Override
    public final void destroy() {
        this.gauge.close();
        this.track = null;
    }

    @Override
    public final void handleResult(KeyValueStore state, int code) {
        switch (code) {
            case 14: {
                String json = state.getString("selectedChannels");
                // The JSON from the result state is parsed into a ChannelConfig2. Its device type
                // and priority, packed together, form the profile key, so a config with the same
                // pair replaces the earlier one.
                ChannelConfig2 channelConfig = this.appContext.getFileHelper().createResult().fromJson(json, ChannelConfig2.class);
                VehicleProfileStore profileStore = this.appContext.profileStore;
                ChannelRegistry profile = profileStore.getCurrentProfile();
                profile.selectedChannels.put(ChannelConfig2.packPair(channelConfig.deviceType, channelConfig.priority), channelConfig);
                // The store is marked dirty before save is called.
                profileStore.dirty = true;
                this.appContext.profileStore.save();
                ConnectionManager connectionManager = this.appContext.connectionManager;
                // After saving, the connection manager is driven in this order: refresh all, send
                // PIDs for mode 2 and then mode 1, request priority PIDs, then reset all.
                connectionManager.refreshAll();
                connectionManager.sendPidsForMode(2);
                connectionManager.sendPidsForMode(1);
                connectionManager.requestPriorityPids();
                connectionManager.resetAll();
                break;
            }
        }
    }

    static final class ChannelComparator implements Comparator {
        private ChannelComparator() {
        }

        @Override
        public final int compare(Object lhs, Object rhs) {
            BaseConnection left = (BaseConnection) lhs;
            BaseConnection right = (BaseConnection) rhs;
            // The code goes in the high 32 bits and the index in the low 32 bits, so one
            // comparison orders by code and then by index. For example, code 2 with index 5 gives
            // 0x200000005.
            long leftKey = ((long) left.builder.code << 32) | left.builder.index;
            long rightKey = ((long) right.builder.code << 32) | right.builder.index;
            return leftKey < rightKey ? -1 : (leftKey == rightKey ? 0 : 1);
        }
    }

    final class GaugeUpdateTask implements Runnable {
        private LiveGaugePresenter owner;

        private GaugeUpdateTask() {
            this.owner = LiveGaugePresenter.this;
        }

        @Override
        public final void run() {
            LiveGaugePresenter owner = this.owner;
            // The sample table is passed to the data source on every tick, so the gauge follows
            // whatever table the track currently holds.
            owner.gauge.setSampleSet(owner.track.sampleTable);
            for (WeakReference<ObdDeviceStatus> holderRef : owner.channelViews.values()) {
                ObdDeviceStatus status = holderRef.get();
                if (status != null) {
                    boolean updated = false;
                    for (ObdDeviceStatus.SensorGroup value : status.sensorGroups) {
                        // |= calls refresh on every group and records whether any of them returned
                        // true.
                        updated |= value.refresh();
                    }
                    if (status.stateListener != null) {
                        status.stateListener.onStateChanged(updated);
                    }
                }
            }
            // Reposting at the end keeps the 200 ms cycle going until stop removes it.
            this.owner.handler.postDelayed(this, 200);
        }
    }
}
