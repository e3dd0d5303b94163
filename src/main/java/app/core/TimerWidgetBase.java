/*
 * Base for widgets that draw gauges in one of several registered layouts, fed from the
 * environment's current recording session. Subclasses register layouts through registerChannel and
 * supply the gauge state, the storage and timer keys, and the timer defaults. restoreState builds
 * the data loader and chart config, which start then uses to build the gauge state and item views.
 * While the widget is started and visible, a polling task pushes new samples every 100 ms.
 * ChannelDataProvider maps the current layout and gauge configs to view layers, and gauge edits
 * come back through handleResult and are saved under the storage key.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public abstract class TimerWidgetBase extends WidgetBase {
    /**
     * The widget drives this listener: load after layouts or gauges change, save after samples are
     * pushed, refresh to redraw, and pause and resume around edit mode.
     */
    protected final WidgetListener viewHost;
    /**
     * Chart config built in restoreState and shared by every gauge layer that update creates.
     */
    ChartConfig2 dataSource;
    public final ChannelDataProvider channelProvider;
    private ChannelDataSource dataLoader;
    public RecordingSession source;
    private TrackSession timerConfig;
    private Runnable pollTask;
    private boolean visible;
    private boolean started;
    /**
     * Current timer choice; it is restored in restoreState and reset to the default on entering
     * edit mode.
     */
    int selectedTimer;
    /**
     * Gauge configs plus the chosen layout id; rebuilt by start and by timer changes, and written
     * with saveIfDirty under getStorageKey.
     */
    GaugeList timerState;
    TaskExecutor handler;

    protected abstract boolean hasTimers(int viewId);

    protected abstract boolean hasGauges(int viewId);

    protected abstract GaugeList createTimerState(int viewId);

    protected abstract String getStorageKey();

    protected abstract String getTimerKey();

    protected abstract int getSavedTimer();

    protected abstract ChartConfig2.WidgetKindValue getDataType();

    protected abstract int getDefaultTimer();

    public TimerWidgetBase(Environment2 env, HomeNavigator host, WidgetListener listener) {
        super(env, host);
        viewHost = listener;
        pollTask = new PollingTask();
        handler = context.getFileHelper().createTask();
        channelProvider = new ChannelDataProvider();
        timerState = new GaugeList();
    }

    @Override
    public boolean restoreState(KeyValueStore savedState, KeyValueStore arguments) {
        boolean ready = false;
        source = environment.source;
        if (source != null) {
            timerConfig = source.current;
            if (timerConfig != null) {
                dataLoader = new ChannelDataSource(context, source, null, true, false, false, null);
                ChartConfig2.WidgetKindValue kind = getDataType();
                ChannelDataSource dataLoader = this.dataLoader;
                ChartStyle styler = context.createSessionRecorder();
                styler.mode = kind;
                styler.initialize();
                dataSource = new ChartConfig2(dataLoader, styler, kind);
                dataSource.pipPlaceholderVisible = true;
                String timerKey = getTimerKey();
                // With a timer key, a loading host reads the raw stored value, or 0 when it is
                // absent; a host that is not loading uses getSavedTimer. Without a timer key the
                // default timer is used.
                if (timerKey != null) {
                    if (host.isLoading()) {
                        Integer savedTimer = (Integer) context.settings.values.get(timerKey);
                        selectedTimer = savedTimer != null ? savedTimer.intValue() : 0;
                    } else {
                        selectedTimer = getSavedTimer();
                    }
                } else {
                    selectedTimer = getDefaultTimer();
                }
                ready = true;
            }
        }
        return ready;
    }

    @Override
    public final void setVisible(boolean visible) {
        this.visible = visible;
        updatePolling();
    }

    @Override
    public void start() {
        started = true;
        // Visibility is set from whether the widget type on the environment's current page equals
        // this widget's type.
        visible = environment.widgetTypes.get(environment.currentPage) == getType();
        // Gauge state is built first because reloadChannels reads its layout id and update reads
        // its gauges.
        timerState = createTimerState(selectedTimer);
        channelProvider.reloadChannels();
        viewHost.load();
        updatePolling();
        // Pushes the current samples at once rather than waiting for the first poll.
        if (timerConfig != null) {
            dataLoader.setSampleSet(timerConfig.sampleTable);
            viewHost.save();
        }
        viewHost.refresh();
    }

    @Override
    public void stop() {
        started = false;
        updatePolling();
    }

    @Override
    public void destroy() {
        dataLoader.close();
    }

    private void updatePolling() {
        // Any posted run is removed first, and the task is posted again only while both started
        // and visible, so stopping or hiding ends the polling loop.
        handler.removeCallbacks(pollTask);
        if (started && visible) {
            handler.post(pollTask);
        }
    }

    @Override
    public final void saveSelection() {
        if (!channelProvider.active) {
            if (selectedTimer != getDefaultTimer()) {
                selectedTimer = getDefaultTimer();
                String timerKey = getTimerKey();
                if (timerKey != null) {
                    context.settings.setInt(timerKey, selectedTimer);
                }
                LocationTracker.saveIfDirty(context, getStorageKey(), timerState);
            }
            channelProvider.active = true;
            viewHost.pause();
            viewHost.save();
            viewHost.refresh();
            environment.active = true;
            environment.worker.reset();
            environment.worker.refresh();
        }
    }

    @Override
    public final void resumeUpdates() {
        if (channelProvider.active) {
            viewHost.resume();
            viewHost.refresh();
        }
    }

    @Override
    public final void refreshView() {
        viewHost.refresh();
    }

    @Override
    public final void handleResult(KeyValueStore settings, int resultId) {
        switch (resultId) {
            // Result of the gauge settings screen opened by getMenuItem; its keys match the ones
            // written there. A view id with no config gets a default config added to the gauge
            // state.
            case 4:
                int viewId = settings.getInt("viewId", 0);
                GaugeConfig config = timerState.gaugesById.get(viewId);
                if (config == null) {
                    config = GaugeConfig.createDefault(viewId);
                    timerState.add(config);
                }
                boolean isAnalog = settings.getBoolean("isAnalog", false);
                // Each field marks the config dirty only when its value really changes, so
                // saveIfDirty writes only real edits.
                if (config.analog != isAnalog) {
                    config.analog = isAnalog;
                    config.dirty = true;
                }
                int color = settings.getInt("color", 0);
                if (config.color != color) {
                    config.color = color;
                    config.dirty = true;
                }
                // A null selector keeps the current one.
                DeviceChannel selected = context.getFileHelper().createResult().fromJson(settings.getString("currentChannelSelector"), DeviceChannel.class);
                if (selected != null && (config.selector == null || !config.selector.equals(selected))) {
                    config.selector = selected;
                    config.dirty = true;
                }
                int timerMode = settings.getInt("currentTimerMode", 0);
                // Timer mode 0 means no choice. Otherwise the list becomes just that mode: e.g.
                // [2, 5] with 2 becomes [2], while [2] with 2 is left alone.
                if (timerMode != 0 && (config.timerModes.size() != 1 || !config.timerModes.contains(timerMode))) {
                    config.timerModes.clear();
                    config.timerModes.add(timerMode);
                    config.dirty = true;
                }
                int type = settings.getInt("currentType", 1);
                if (config.type != type) {
                    config.type = type;
                    config.dirty = true;
                }
                LocationTracker.saveIfDirty(context, getStorageKey(), timerState);
                // Rebuilds the layers so the edited gauge shows its new settings.
                channelProvider.reloadChannels();
                break;
        }
    }

    protected final GaugeList loadTimerState() {
        AppContext ctx = context;
        String key = getStorageKey();
        // Reads the gauge state stored as JSON in preferences under the storage key.
        return ctx.getFileHelper().createResult().fromJson(ctx.settings.preferences.getString(key, null), GaugeList.class);
    }

    public final void pauseUpdates() {
        // Leaves edit mode. Unlike saveSelection, it neither pauses the view host nor resets the
        // worker, and only refreshes both. Nothing happens when not active.
        if (channelProvider.active) {
            channelProvider.active = false;
            viewHost.save();
            viewHost.refresh();
            environment.active = false;
            environment.worker.refresh();
        }
    }

    protected final void registerChannel(int layoutId, String label, DrawerModel layout, boolean makeDefault) {
        ChannelDataProvider channelProvider = this.channelProvider;
        channelProvider.channelNames.add(label);
        ChannelLayoutState state = channelProvider.channelState;
        // The first layout registered, or any later one with makeDefault, becomes the default.
        // Names and ids are appended together so their positions line up for the spinner; e.g. (7,
        // A) then (9, B, default) gives ids [7, 9], names [A, B] and default 9.
        if (makeDefault || state.defaultLayout == null) {
            state.defaultLayout = layout;
            state.defaultId = layoutId;
            state.layoutsById.put(layoutId, layout);
        }
        state.channelIds.add(Integer.valueOf(layoutId));
        state.layoutsById.put(layoutId, layout);
    }

    public final boolean isLoading() {
        return environment.loading;
    }

    public interface WidgetListener {
        void refresh();

        void save();

        void load();

        void pause();

        void resume();

        void onItemClick(Object obj);
    }

    public final class ChannelDataProvider implements DrawerDelegate {
        /**
         * View layer for each item id of the current layout, rebuilt by update.
         */
        private HashMap<Integer, ViewLayer> channelViews;
        private TimerWidgetBase outer;
        /**
         * Edit mode flag, set by saveSelection and cleared by pauseUpdates.
         */
        public boolean active;
        final ChannelLayoutState channelState;
        final ArrayList<String> channelNames;

        private ChannelDataProvider() {
            channelState = new ChannelLayoutState();
            channelNames = new ArrayList<>();
            this.outer = TimerWidgetBase.this;
            channelViews = new HashMap<>();
        }

        @Override
        public final void setRange(float r, float g, float b) {
            // Rebuilds only when passing the size changes the item count, e.g. from 0 to 4.
            int count = getItemCount();
            channelState.setColor(r, g, b);
            // a layout has its items once it knows the view's size: their gauges are made then
            if (getItemCount() != count) {
                update();
            }
        }

        @Override
        public final Bounds getPointAt(int index) {
            // With no current layout, the item queries return null, false, -1 and 0.
            return channelState.currentModel != null ? channelState.currentModel.getItemDrawer(index) : null;
        }

        @Override
        public final boolean hasItem(int id) {
            return channelState.currentModel != null && channelState.currentModel.hasItem(id);
        }

        @Override
        public final int getItemId(int index) {
            return channelState.currentModel != null ? channelState.currentModel.getItemId(index) : -1;
        }

        @Override
        public final int getItemCount() {
            return channelState.currentModel != null ? channelState.currentModel.getItemCount() : 0;
        }

        @Override
        public final ViewLayer getDrawer(int id) {
            return channelViews.get(id);
        }

        @Override
        public final boolean isEditMode() {
            return active;
        }

        @Override
        public final Action2 getMenuItem(int viewId) {
            // Each call makes a new menu item that opens the gauge settings screen for this view
            // id. The screen is filled from the gauge's config or, when there is none, from
            // defaults: not analog, color 0, no selector, timer 0, type 1.
            return new CheckableItem2() {
                @Override
                public final void execute(Object view) {
                    GaugeConfig config = outer.timerState.gaugesById.get(viewId);
                    boolean analog = false;
                    int color = 0;
                    DeviceChannel selector = null;
                    int timer = 0;
                    int type = 1;
                    if (config != null) {
                        // Analog is offered only when the config is also displayable.
                        analog = config.analog && config.isDisplayable();
                        color = config.color;
                        selector = config.selector;
                        timer = config.resolveTimerMode(0);
                        type = config.type;
                    }
                    HomeNavigator host = outer.host;
                    AppContext ctx = outer.context;
                    TrackSession track = outer.source.current;
                    boolean hasTimers = outer.hasTimers(viewId);
                    boolean hasGauges = outer.hasGauges(viewId);
                    boolean loading = host.isLoading();
                    List<TrackSession> wrapped = Collections.singletonList(track);
                    SourceIndex sourceIndex = new SourceIndex(wrapped, FieldOrder.orderedIds, loading);
                    Collection<DeviceInfo> devices = sourceIndex.keys;
                    DeviceList deviceList = new DeviceList(devices);
                    ChannelSelectorList channels = new ChannelSelectorList();
                    DeviceChannel currentChannel = null;
                    // Collects the channels of every device of the current session. currentChannel
                    // is the one on the selector's device, compared by resolved id, with the same
                    // sub-device and channel ids; a later match replaces an earlier one.
                    for (DeviceInfo device : devices) {
                        Collection<DeviceChannel> channelList = sourceIndex.itemsByKey.get(device);
                        if (channelList != null) {
                            channels.items.addAll(channelList);
                            if (selector != null) {
                                DeviceInfo selectedDevice = selector.deviceSelector;
                                boolean isCurrentDevice = track.summary.resolveId(selectedDevice) == track.summary.resolveId(device);
                                if (isCurrentDevice) {
                                    for (DeviceChannel channel : channelList) {
                                        if (channel.subDeviceId == selector.subDeviceId && channel.channelId == selector.channelId) {
                                            currentChannel = channel;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    KeyValueStore params = ctx.createEmptyBundleHolder();
                    params.putInt("viewId", viewId);
                    params.putBoolean("isAnalog", analog);
                    params.putInt("color", color);
                    // The selector entry is written only when the config has one; currentChannel
                    // is null if no channel matched.
                    if (selector != null) {
                        String encodedCurrent = ctx.getFileHelper().createResult().toJson(currentChannel, DeviceChannel.class);
                        params.putString("currentChannelSelector", encodedCurrent);
                    }
                    params.putInt("currentTimerMode", timer);
                    params.putInt("currentType", type);
                    String encodedDevices = ctx.getFileHelper().createResult().toJson(deviceList, DeviceList.class);
                    params.putString("deviceSelectors", encodedDevices);
                    String encodedChannels = ctx.getFileHelper().createResult().toJson(channels, ChannelSelectorList.class);
                    params.putString("channelSelectors", encodedChannels);
                    params.putBoolean("hasTimers", hasTimers);
                    params.putBoolean("hasGauges", hasGauges);
                    params.putBoolean("hasStyles", true);
                    host.showPreference(params);
                }
            };
        }

        public final void reloadChannels() {
            // Selects the layout saved in the gauge state, then rebuilds.
            channelState.setCurrentId(outer.timerState.layoutId);
            update();
        }

        final void update() {
            // A gauge is enabled exactly when the current layout has an item with its id; only a
            // real change marks it dirty.
            for (GaugeConfig gauge : outer.timerState.gauges) {
                ChannelLayoutState state = channelState;
                int viewId = gauge.id;
                boolean enabled = state.currentModel != null && state.currentModel.hasItem(viewId);
                if (gauge.enabled != enabled) {
                    gauge.enabled = enabled;
                    gauge.dirty = true;
                }
            }
            // Taken after the enabled flags are updated, so it reflects the current layout.
            boolean isCombined = outer.timerState.hasEnabledTimedGauge();
            channelViews.clear();
            ChannelLayoutState state = channelState;
            int count = state.currentModel != null ? state.currentModel.getItemCount() : 0;
            for (int i = 0; i < count; i++) {
                state = channelState;
                int viewId = state.currentModel != null ? state.currentModel.getItemId(i) : -1;
                GaugeConfig gauge = outer.timerState.gaugesById.get(viewId);
                ViewLayer view;
                // Items with no config, or with a disabled one, get a default layer.
                if (gauge != null && gauge.enabled) {
                    ChartConfig2 dataSource = outer.dataSource;
                    view = AxisRowLayer.create(dataSource, 0, isCombined, Integer.MAX_VALUE, gauge);
                } else {
                    view = AxisRowLayer.createDefault(outer.dataSource);
                }
                channelViews.put(Integer.valueOf(viewId), view);
            }
            outer.viewHost.load();
        }
    }

    final class PollingTask implements Runnable {
        private TimerWidgetBase outer;

        private PollingTask() {
            this.outer = TimerWidgetBase.this;
        }

        @Override
        public final void run() {
            // Pushes the session's sample table and asks the host to save, then reposts itself
            // after 100 ms; the loop runs until updatePolling removes it.
            if (outer.timerConfig != null) {
                outer.dataLoader.setSampleSet(outer.timerConfig.sampleTable);
                outer.viewHost.save();
            }
            outer.handler.postDelayed(this, 100);
        }
    }
}
