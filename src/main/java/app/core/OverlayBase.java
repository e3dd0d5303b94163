package app.core;

/**
 * A second lap laid over a chart for comparison (Chart.activeOverlay): it is attached to the chart,
 * given the lap and the traps that bound the compared part, and holds the session layer that
 * draws it.
 */
public abstract class OverlayBase {
    public abstract void close();

    public abstract void setMode(int mode);

    public abstract void attach(Lap lap, Trap start, Trap end);

    public abstract void onAttach();

    public abstract void detach();

    public abstract boolean isAttached();

    public abstract SessionState getSession();

    public abstract void updateSession();
}
