package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter of the analysis screen: opens the session given in the arguments into a Chart that
 * the graph, map and video panes share, and keeps which panes are shown. The session screen
 * builds the arguments with create, buildRangeArgs and buildLapRangeArgs.
 */
public final class AnalysisPresenter extends ViewContainer implements Chart.SessionListener, AppSettings.Listener {

    /** The panes of the analysis screen. */
    public enum GraphType {
        Graph,
        Map,
        Video
    }

    /** The analysis screen. */
    public interface AnalysisView {
        void onSettingsCloseRequested();

        void showSettings(KeyValueStore state);

        void refreshFragments();
    }

    public final AppContext context;
    public final HomeNavigator navigator;
    private final boolean videoSupported;
    private final AnalysisView view;
    /** The panes the session can show, in screen order. */
    public final List<GraphType> visibleTypes = new ArrayList<GraphType>();
    private final List<GraphType> shownTypes = new ArrayList<GraphType>();
    public ChartMode chartMode;
    public Chart chart;
    private boolean hasData;
    private int track = 100;
    private CancelHandle2<List<Clip>> clipLoader;

    public AnalysisPresenter(AppContext context, HomeNavigator navigator, boolean videoSupported, AnalysisView view) {
        this.context = context;
        this.navigator = navigator;
        this.videoSupported = videoSupported;
        this.view = view;
    }

    /**
     * The analysis of a whole fragment, or of the first one for Integer.MAX_VALUE, from start to
     * end (NaN for all of it).
     */
    public static KeyValueStore create(AppContext context, boolean hasData, RecordingSession session, int fragment,
            double start, double end, DeviceChannel channel) {
        return buildArgs(context, hasData, session, ChartMode.Route, fragment, Integer.MAX_VALUE, start, end, channel);
    }

    /**
     * The analysis of a fragment on one of its videos, shown in the video pane.
     */
    public static KeyValueStore create(AppContext context, boolean hasData, RecordingSession session, int fragment,
            String videoFilename) {
        KeyValueStore args = buildArgs(context, hasData, session, ChartMode.Video, fragment, Integer.MAX_VALUE,
                Double.NaN, Double.NaN, null);
        args.putString("video", videoFilename);
        return args;
    }

    /**
     * The analysis of one lap.
     */
    public static KeyValueStore buildRangeArgs(AppContext context, boolean hasData, RecordingSession session, Lap lap,
            double start, double end, DeviceChannel channel) {
        return buildArgs(context, hasData, session, ChartMode.Lap, lap.owner != null ? lap.owner.session.index : Integer.MAX_VALUE,
                lap.order, start, end, channel);
    }

    /**
     * The analysis of the fragment with this index.
     */
    public static KeyValueStore buildRangeArgs(AppContext context, boolean hasData, RecordingSession session, int fragment,
            double start, double end, DeviceChannel channel) {
        return buildArgs(context, hasData, session, ChartMode.Route, fragment, Integer.MAX_VALUE, start, end, channel);
    }

    /**
     * The analysis of the section between two passes of a lap.
     */
    public static KeyValueStore buildLapRangeArgs(AppContext context, boolean hasData, RecordingSession session, Edge start,
            Edge end) {
        Lap lap = end.owner != null ? end.owner : start.owner;
        return buildArgs(context, hasData, session, ChartMode.Sector, lap.owner != null ? lap.owner.session.index : Integer.MAX_VALUE,
                lap.order, start.offsetX, end.offsetX, null);
    }

    private static KeyValueStore buildArgs(AppContext context, boolean hasData, RecordingSession session, ChartMode mode,
            int fragment, int lap, double start, double end, DeviceChannel channel) {
        KeyValueStore args = context.createEmptyBundleHolder();
        args.putString("sessionPath", session.session.directory);
        args.putBoolean("hasData", hasData);
        args.putString("mode", mode.toString());
        args.putInt("fragment", fragment);
        args.putInt("lap", lap);
        args.putDouble("start", start);
        args.putDouble("end", end);
        if (channel != null) {
            args.putString("channel", context.getFileHelper().createResult().toJson(channel, DeviceChannel.class));
        }
        return args;
    }

    @Override
    public final boolean restoreState(KeyValueStore args, KeyValueStore saved) {
        if (args == null) {
            return false;
        }
        RecordingSession feed = context.getFileHelper().helper.openSession(args.getString("sessionPath"));
        if (feed == null) {
            return false;
        }
        hasData = args.getBoolean("hasData", false);
        chartMode = ChartMode.valueOf(args.getString("mode"));
        String channelJson = args.getString("channel");
        DeviceChannel channel = channelJson != null
                ? context.getFileHelper().createResult().fromJson(channelJson, DeviceChannel.class) : null;
        chart = new Chart(feed);
        int fragment = args.getInt("fragment", Integer.MAX_VALUE);
        double position = args.getDouble("start", Double.NaN);
        int order = args.getInt("lap", Integer.MAX_VALUE);
        Lap lap = order != Integer.MAX_VALUE ? feed.state.getLapAt(order) : null;
        if (lap != null) {
            chart.model = lap;
            chart.startAnchor = lap.start;
            chart.endAnchor = lap.end;
            if (chartMode == ChartMode.Sector) {
                // A sector runs between the lap's passes at the stored start and end.
                double end = args.getDouble("end", Double.NaN);
                for (Edge split : lap.splits) {
                    if (split.offsetX == position) {
                        chart.startAnchor = split;
                    }
                    if (split.offsetX == end) {
                        chart.endAnchor = split;
                    }
                }
            }
            if (Double.isNaN(position) && lap.start != null) {
                position = lap.start.offsetX;
            }
        }
        if (fragment == Integer.MAX_VALUE) {
            List<TrackSession> tracks = feed.getTracks(true, true, true, true);
            if (tracks.size() > 0) {
                fragment = tracks.get(0).session.index;
            }
        }
        chart.chartChannel = channel;
        applySettings();
        chart.open(fragment, position);
        // The session's videos go on the video pane's timeline, the one asked for as the current.
        if (chart.sessionState != null) {
            String video = args.getString("video");
            List<ProgramItem> records = feed.getRecordsForFile(video);
            ProgramItem current = null;
            for (ProgramItem record : records) {
                if (record.filename != null && record.filename.equals(video)) {
                    current = record;
                }
            }
            final SessionState state = chart.sessionState;
            AbstractThumbnailCache cache = context.getAnalyticsTracker();
            Task<List<Clip>> task = new Task<>(cache.dispatcher);
            task.action = new AttachEntriesTask(cache, context.listStorageDirs(),
                    Timeline2.buildSegments(records, current, state.feed.session.index, state.getX()));
            clipLoader = task.subscribe(new Task.ResultCallback<List<Clip>>() {
                @Override
                public void onResult(List<Clip> clips, Exception error) {
                    state.tooltipLayer.updateFiles(clips);
                }
            });
        }
        if (saved != null && saved.containsKey("position")) {
            chart.position = saved.getDouble("position");
        }
        visibleTypes.clear();
        visibleTypes.add(GraphType.Graph);
        visibleTypes.add(GraphType.Map);
        if (videoSupported && feed.getRecordsForFile(null).size() > 0) {
            visibleTypes.add(GraphType.Video);
        }
        shownTypes.clear();
        ArrayList<Integer> shown = saved != null ? saved.getIntList("shownTypes") : null;
        if (shown != null) {
            for (Integer ordinal : shown) {
                shownTypes.add(GraphType.values()[ordinal]);
            }
        } else {
            shownTypes.add(chartMode == ChartMode.Video && visibleTypes.contains(GraphType.Video) ? GraphType.Video : GraphType.Graph);
            shownTypes.add(GraphType.Map);
        }
        return true;
    }

    /**
     * Takes the axis, the labels, the graph and map channels from the analysis settings.
     */
    final void applySettings() {
        Integer axis = (Integer) context.settings.values.get("analysisGraphAxisX");
        Boolean labels = (Boolean) context.settings.values.get("analysisGraphVideoMarkersEnabled");
        chart.labelsEnabled = labels == null || labels.booleanValue();
        chart.state = ChannelState.findAndFilter(context, "analysisGraphChannels", chart.chartChannel, hasData);
        String mapChannel = (String) context.settings.values.get("analysisMapPathChannel");
        chart.mapChannel = mapChannel != null
                ? context.getFileHelper().createResult().fromJson(mapChannel, DeviceChannel.class) : AppSettings.defaultBoundsLarge;
        chart.setMode(axis != null && axis.intValue() == 2 ? 2 : 20);
        applyComparison();
    }

    /**
     * Links the compared lap to the chart's lap as the comparison settings of the graph say: by the
     * scaling chosen (the overlay's mode) while comparison is enabled, else not at all (mode 0).
     */
    private void applyComparison() {
        if (chart.activeOverlay == null) {
            return;
        }
        Boolean enabled = (Boolean) context.settings.values.get("analysisComparisonEnabled");
        Integer scaling = (Integer) context.settings.values.get(navigator.isActive() || isInteractive()
                ? "analysisComparisonScalingPremium" : "analysisComparisonScalingNormal");
        chart.activeOverlay.setMode(enabled != null && enabled.booleanValue() && scaling != null ? scaling.intValue() : 0);
    }

    /**
     * A setting changed, in the graph settings: the comparison follows it.
     */
    @Override
    public final void onChanged() {
        applyComparison();
    }

    @Override
    public final void resume() {
        chart.listeners.add(this);
        context.settings.listeners.add(this);
    }

    @Override
    public final void pause() {
        chart.listeners.remove(this);
        context.settings.listeners.remove(this);
    }

    @Override
    public final void destroy() {
        if (clipLoader != null) {
            clipLoader.cancel();
        }
        for (SessionState layer : new ArrayList<SessionState>(chart.layers)) {
            layer.close();
        }
        if (chart.activeOverlay != null) {
            chart.activeOverlay.close();
        }
    }

    @Override
    public final KeyValueStore saveState() {
        KeyValueStore state = context.createEmptyBundleHolder();
        ArrayList<Integer> shown = new ArrayList<Integer>();
        for (GraphType type : shownTypes) {
            shown.add(type.ordinal());
        }
        state.putIntList("shownTypes", shown);
        state.putDouble("position", chart.position);
        return state;
    }

    /**
     * The lap picked to compare with (request code 7) is attached as the compared lap.
     */
    @Override
    public final void handleResult(KeyValueStore result, int requestId) {
        if (requestId != 7) {
            return;
        }
        RecordingSession feed = context.getFileHelper().helper.openSession(PlaybackController.getSessionPath(result));
        if (feed == null) {
            return;
        }
        long start = PlaybackController.getStartTimestamp(result);
        Lap compared = null;
        for (Lap lap : feed.state.getLaps(true, false, false)) {
            if (lap.owner != null && lap.owner.session.index == PlaybackController.getFragmentId(result)
                    && lap.start != null && lap.owner.session.getStartTime(lap.start.offsetX) == start) {
                compared = lap;
            }
        }
        if (compared != null) {
            if (chart.activeOverlay == null) {
                ComparisonOverlay overlay = new ComparisonOverlay(chart);
                overlay.attach(compared, null, null);
                overlay.onAttach();
            } else {
                chart.activeOverlay.attach(compared, null, null);
            }
        }
    }

    public final boolean isVisible(GraphType type) {
        return shownTypes.contains(type) && visibleTypes.contains(type);
    }

    /**
     * Shows or hides a pane; the last shown pane stays.
     */
    final void setVisible(GraphType type, boolean visible) {
        if (visible && !shownTypes.contains(type)) {
            shownTypes.add(type);
        } else if (!visible && shownTypes.size() > 1) {
            shownTypes.remove(type);
        }
        view.refreshFragments();
    }

    @Override
    public final void onPlayerEvent(Chart.SessionEvent event) {
        if (event == Chart.SessionEvent.Structure) {
            applySettings();
        }
    }

    @Override
    public final void onSessionEvent(Chart.SessionNotification notification, SessionState state) {
    }

    /**
     * A new signal of the overlaid gauges reaches the video sync layer of the fragment shown.
     */
    @Override
    public final void onChanged(Signal data) {
        if (chart.sessionState != null && chart.sessionState.tooltipLayer != null) {
            chart.sessionState.tooltipLayer.setConfig(data, false);
        }
    }

    @Override
    public final HomeNavigator getMessageBus() {
        return navigator;
    }

    @Override
    public final AppContext getAppContext() {
        return context;
    }

    @Override
    public final Chart getGaugeState() {
        return chart;
    }

    @Override
    public final int getPriority() {
        return track;
    }

    @Override
    public final ChartMode getRouteType() {
        return chartMode;
    }

    @Override
    public final boolean isInteractive() {
        return hasData;
    }

    @Override
    public final void onFocusChanged(boolean syncEnabled) {
        chart.post(Chart.SessionEvent.VideoMarkers);
    }

    @Override
    public final void onStatusChanged(int track) {
        this.track = track;
        chart.post(Chart.SessionEvent.VideosFiles);
    }

    @Override
    public final void onRefresh() {
        view.showSettings(null);
    }

    /**
     * The close button of a pane: hides that pane.
     */
    public static final class ToggleClickListener extends CheckableItem2 {
        private final AnalysisPresenter presenter;
        private final GraphType type;

        public ToggleClickListener(AnalysisPresenter presenter, GraphType type) {
            this.presenter = presenter;
            this.type = type;
        }

        @Override
        public boolean isEnabled() {
            return presenter.shownTypes.size() > 1;
        }

        @Override
        public void execute(Object arg) {
            presenter.setVisible(type, false);
        }
    }

    /**
     * A pane's button for another pane: shows that pane too.
     */
    public static final class ShowClickListener extends CheckableItem2 {
        private final AnalysisPresenter presenter;
        private final GraphType target;
        private final GraphType type;

        public ShowClickListener(AnalysisPresenter presenter, GraphType target, GraphType type) {
            this.presenter = presenter;
            this.target = target;
            this.type = type;
        }

        @Override
        public boolean isVisible() {
            return target != type && presenter.visibleTypes.contains(target);
        }

        @Override
        public boolean isEnabled() {
            return !presenter.isVisible(target);
        }

        @Override
        public void execute(Object arg) {
            presenter.setVisible(target, true);
        }
    }

    /**
     * Picks the lap to compare with, in this session or another one, through the lap picker.
     */
    public static final class ReplayClickListener extends CheckableItem2 {
        private final AnalysisPresenter presenter;

        public ReplayClickListener(AnalysisPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public String getTitle() {
            return presenter.context.getPrefs().getString(10, 2806, "");
        }

        @Override
        public boolean isVisible() {
            return presenter.chartMode == ChartMode.Lap || presenter.chartMode == ChartMode.Sector;
        }

        @Override
        public void execute(Object arg) {
            presenter.navigator.openEditor(PlaybackController.buildArguments(presenter.context,
                    presenter.chart.feed.session.directory, presenter.chart.feed.session.resolveTrackId()));
        }
    }

    /**
     * Ends the comparison with another lap.
     */
    public static final class LapClickListener extends CheckableItem2 {
        private final AnalysisPresenter presenter;

        public LapClickListener(AnalysisPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public String getTitle() {
            return presenter.context.getPrefs().getString(10, 2807, "");
        }

        @Override
        public boolean isVisible() {
            return presenter.chart.activeOverlay != null;
        }

        @Override
        public void execute(Object arg) {
            presenter.chart.activeOverlay.detach();
        }
    }

    /**
     * The axis the values run along: time (false) or distance (true).
     */
    public static final class ModeClickListener extends CheckableItem2 {
        private final AnalysisPresenter presenter;
        private final boolean distance;

        public ModeClickListener(AnalysisPresenter presenter, boolean distance) {
            this.presenter = presenter;
            this.distance = distance;
        }

        @Override
        public String getTitle() {
            return presenter.context.getPrefs().getString(10, distance ? 2809 : 2808, "");
        }

        @Override
        public boolean isVisible() {
            return (presenter.chart.axis == 2) != distance;
        }

        @Override
        public void execute(Object arg) {
            presenter.context.settings.setInt("analysisGraphAxisX", distance ? 2 : 20);
            presenter.chart.setMode(distance ? 2 : 20);
        }
    }

    /**
     * Opens the graph settings.
     */
    public static final class SettingsClickListener extends CheckableItem2 {
        private final AnalysisPresenter presenter;

        public SettingsClickListener(AnalysisPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public void execute(Object arg) {
            presenter.view.showSettings(null);
        }
    }
}
