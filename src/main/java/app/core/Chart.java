package app.core;

/**
 * The analysis of a recorded session: the session shown, the layer group of each of its
 * fragments, and the position and range that the graph, map and video panes share.
 */
public final class Chart {

    public enum SessionEvent {
        StructureAndAxisX, AxisX, Structure, VideosFiles, GaugeCluster, GraphMoving, GraphStartedMoving,
        GraphStoppedMoving, VideoMoving, VideoMarkers, ComparisonAlign
    }

    public enum SessionNotification {
        LI, All, Graph, Map
    }

    public interface SessionListener {
        void onPlayerEvent(SessionEvent event);

        void onSessionEvent(SessionNotification notification, SessionState state);
    }
}
