package app.core;

/**
 * Presenter of a screen that shows session data with an embedded video (ClusterPresenter): the
 * screen's context, navigator and session, and the choices the video part reads and sets.
 */
public abstract class ViewContainer extends EditorPage implements CountedTracker.Listener {
    public abstract HomeNavigator getMessageBus();

    public abstract AppContext getAppContext();

    /** The session shown on the screen. */
    public abstract Chart getGaugeState();

    /** The selected overlay track (100, 101 or 102). */
    public abstract int getPriority();

    public abstract ChartMode getRouteType();

    /** Whether the video starts in overlay mode. */
    public abstract boolean isInteractive();

    /** Tells the screen whether the sync overlay shows. */
    public abstract void onFocusChanged(boolean syncEnabled);

    /** Selects an overlay track. */
    public abstract void onStatusChanged(int track);

    /** Opens the video sync settings. */
    public abstract void onRefresh();
}
