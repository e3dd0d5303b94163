package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The analysis of a recorded session that the graph, map and video panes share: the fragment shown
 * (its layer group sessionState), the layer groups drawn (that one and a compared lap's), the
 * axis the values run along (20 time, 2 distance), the cursor position on it, the channels chosen
 * and the lap compared against. Panes register as listeners and are told of changes.
 */
public final class Chart {

    public enum SessionEvent {
        StructureAndAxisX, AxisX, Structure, VideosFiles, GaugeCluster, GraphMoving, GraphStartedMoving,
        GraphStoppedMoving, VideoMoving, VideoMarkers, ComparisonAlign, GraphChannels, TrackSwapped, TrackModified
    }

    public enum SessionNotification {
        LI, All, Graph, Map
    }

    public interface SessionListener {
        void onPlayerEvent(SessionEvent event);

        void onSessionEvent(SessionNotification notification, SessionState state);
    }

    /**
     * Tells the listeners that a layer group's data changed; posted to the main thread.
     */
    public static final class NotifyTask implements Runnable {
        private final Chart chart;
        private final SessionNotification notification;
        private final SessionState state;

        public NotifyTask(Chart chart, SessionNotification notification, SessionState state) {
            this.chart = chart;
            this.notification = notification;
            this.state = state;
        }

        @Override
        public final void run() {
            this.chart.listeners.forEachLive(new WeakList.RefConsumer<SessionListener>() {
                @Override
                public void accept(SessionListener listener) {
                    listener.onSessionEvent(notification, state);
                }
            });
        }
    }

    public final RecordingSession feed;
    public final WeakList<SessionListener> listeners = new WeakList<SessionListener>();
    /** Runs the layer groups' notifications on the main thread. */
    public final TaskExecutor scheduler;
    /** The layer group of the fragment shown; null until open. */
    public SessionState sessionState;
    /** Every layer group drawn: the fragment shown first, then a compared lap's. */
    public final List<SessionState> layers = new ArrayList<SessionState>();
    /** The comparison with another lap, or null. */
    public OverlayBase activeOverlay;
    /** The lap analysed and where it starts and ends, which a comparison aligns against. */
    public Lap model;
    public Edge startAnchor;
    public Edge endAnchor;
    /** The channels the graphs show. */
    public ChannelState state;
    /** The channel that colours the track on the map, and the one charted beside it. */
    public DeviceChannel mapChannel;
    public DeviceChannel chartChannel;
    /** The axis the values run along: 20 time, 2 distance. */
    public int axis;
    /** The cursor position on the axis. */
    public double position;
    /** Where the axis starts; NaN when unknown. */
    public double minValue;
    /** Whether lap and sector labels are drawn. */
    public boolean labelsEnabled;
    /** The gauge layout shown over the video. */
    public GaugeList clusters;

    public Chart(RecordingSession feed) {
        this.feed = feed;
        this.scheduler = feed.client.createTask();
        this.axis = 20;
        this.position = Double.NaN;
        this.minValue = Double.NaN;
        this.labelsEnabled = true;
        this.state = new ChannelState();
    }

    /**
     * Shows the fragment with this index, at the given position unless that is NaN. Nothing is
     * shown when the session has no such fragment.
     */
    public final void open(int fragmentIndex, double position) {
        TrackSession track = this.feed.trackByIndex.get(fragmentIndex, null);
        if (this.sessionState != null) {
            this.layers.remove(this.sessionState);
            this.sessionState.close();
            this.sessionState = null;
        }
        if (track != null) {
            this.sessionState = new SessionState(this, track, false);
            this.layers.add(0, this.sessionState);
            // The graph layer builds its series tiles for the chosen channels.
            this.sessionState.scaleLayer.refresh();
        }
        if (!Double.isNaN(position)) {
            this.position = position;
        }
        post(SessionEvent.StructureAndAxisX);
    }

    /**
     * Sets the axis the values run along; 20 time, 2 distance.
     */
    public final void setMode(int axis) {
        if (this.axis != axis) {
            this.axis = axis;
            // Every layer's tiles are set up again for the new axis.
            for (SessionState state : this.layers) {
                for (TileManager layer : state.layers) {
                    layer.refresh();
                }
            }
            post(SessionEvent.StructureAndAxisX);
        }
    }

    /**
     * True when a lap is compared, so derived channels such as the time difference can be shown.
     */
    public final boolean hasSecondary() {
        return this.activeOverlay != null && this.activeOverlay.getSession() != null;
    }

    /**
     * The chosen channels changed: the panes lay their layers out again.
     */
    public final void publishState() {
        for (SessionState state : this.layers) {
            state.scaleLayer.refresh();
        }
        post(SessionEvent.GraphChannels);
    }

    /**
     * Tells every listener of the change.
     */
    public final void post(final SessionEvent event) {
        this.listeners.forEachLive(new WeakList.RefConsumer<SessionListener>() {
            @Override
            public void accept(SessionListener listener) {
                listener.onPlayerEvent(event);
            }
        });
    }
}
