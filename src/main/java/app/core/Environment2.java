package app.core;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Presenter of the live screen: it holds the recording session that is being recorded, the pages
 * (widgets) shown in the pager, the page that is current, and the state the screen's toolbar and
 * status button show. The page presenters register themselves in widgets when their fragments make
 * them.
 */
public final class Environment2 extends Presenter {
    /** Time without interaction after which a good status dims the status button. */
    static final long DIM_DELAY_MS = 5000;

    public enum WidgetType {
        None,
        Timer,
        Gauges,
        Position,
        Camera,
    }

    /** What the live screen does for its presenter. */
    public interface SessionListener {
        void updateViews();

        void selectPage(int page);

        void showStatusPanel(KeyValueStore state);

        void hideStatusPanel();

        boolean isStatusPanelOpen();

        /** Degrees 0, 90, 180 or 270; Integer.MAX_VALUE turns on from the current orientation. */
        void setOrientation(int orientation);

        void onOrientationLocked();

        int getRotationDegrees();
    }

    public final AppContext appContext;
    final HomeNavigator navigator;
    public final SessionListener listener;
    public final List<WidgetType> widgetTypes;
    public final EnumMap<WidgetType, WidgetBase> widgets;
    public int currentPage;
    /** The session being recorded, and its current track. */
    public RecordingSession source;
    public TrackSession track;
    /** The camera sessions that the camera page records with. */
    public LogSessionManager cameraSource;
    /** True until the recording session is there. */
    public boolean loading;
    /** True while the screen is paused. */
    public boolean paused;
    /** True while a page is in edit mode; the status button does not dim then. */
    public boolean active;
    /** True while the recording is being stopped. */
    public boolean busy;
    public boolean statusDimmed;
    public final DimTimer worker;
    int orientation;
    final TaskExecutor handler;

    public Environment2(final AppSingleton appContext, final ViewTag navigator, final SessionListener listener) {
        this.appContext = appContext;
        this.navigator = navigator;
        this.listener = listener;
        this.widgetTypes = new ArrayList<>();
        this.widgets = new EnumMap<>(WidgetType.class);
        this.handler = appContext.getFileHelper().createTask();
        this.worker = new DimTimer();
        this.loading = true;
    }

    /** Arguments of the live screen, opened in the given display orientation (degrees). */
    public static KeyValueStore create(final AppContext appContext, final int orientation) {
        final KeyValueStore args = appContext.createEmptyBundleHolder();
        args.putInt("orientation", orientation);
        return args;
    }

    @Override
    public final boolean restoreState(final KeyValueStore args, final KeyValueStore saved) {
        if (args == null)
            return false;
        // A saved orientation wins: it is what the rotate action last chose.
        orientation = saved != null ? saved.getInt("orientation", 0) : args.getInt("orientation", 0);
        currentPage = saved != null ? saved.getInt("currentPage", 0) : 0;
        source = appContext.getFileHelper().helper.activeSession;
        track = source != null ? source.current : null;
        loading = source == null;
        cameraSource = appContext.getLogSessionManager();

        widgetTypes.clear();
        widgetTypes.add(WidgetType.Timer);
        widgetTypes.add(WidgetType.Gauges);
        widgetTypes.add(WidgetType.Position);
        // The camera page is there only when a camera session can record.
        if (!cameraSource.getSessions().isEmpty())
            widgetTypes.add(WidgetType.Camera);
        if (currentPage >= widgetTypes.size())
            currentPage = 0;
        return source != null;
    }

    @Override
    public final KeyValueStore saveState() {
        final KeyValueStore state = appContext.createEmptyBundleHolder();
        state.putInt("currentPage", currentPage);
        state.putInt("orientation", orientation);
        return state;
    }

    @Override
    public final void start() {
        // Recording runs in the foreground service; its notification brings the user back here.
        appContext.getAppState().execute(navigator, create(appContext, orientation), TaskHandler.TaskType.Recording);
        navigator.setDirty(true);
        // After a rotation the screen keeps the orientation it was turned to.
        if (orientation == Integer.MAX_VALUE)
            orientation = listener.getRotationDegrees();
        else
            listener.setOrientation(orientation);
        worker.reset();
        listener.updateViews();
    }

    @Override
    public final void resume() {
        paused = false;
        worker.refresh();
    }

    @Override
    public final void pause() {
        paused = true;
        handler.removeCallbacks(worker);
    }

    @Override
    public final void stop() {
        navigator.setDirty(false);
        handler.removeCallbacks(worker);
    }

    @Override
    public final void refresh() {
        if (source == null) {
            source = appContext.getFileHelper().helper.activeSession;
            track = source != null ? source.current : null;
            loading = source == null;
        }
        for (final WidgetBase widget : widgets.values())
            widget.refreshView();
        worker.refresh();
    }

    @Override
    public final void onInteraction() {
        worker.reset();
    }

    @Override
    public final AppContext getSessionInfo() {
        return appContext;
    }

    @Override
    public final HomeNavigator getErrorInfo() {
        return navigator;
    }

    /** Text of the toolbar's status item: how long the session has been recorded. */
    public final String getStatusText() {
        if (source == null)
            return "";
        // The recorded time: statistic 2 of the tracks, in seconds (getElapsedTime is the data
        // size that the session list shows).
        final long seconds = (long) source.getDistance();
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** True when no connection needs attention and the current track has a position. */
    public final boolean isStatusOk() {
        return appContext.connectionManager.findBestConnection() == null && track != null && track.hasValue(track.threshold);
    }

    /**
     * Back leaves the live screen by stopping the recording, once the cameras are closed (which
     * hands their video reports to the session).
     */
    public final void navigateBack() {
        if (!busy) {
            busy = true;
            listener.updateViews();
            appContext.getLogSessionManager().closeSessionsAsync(0).subscribe(new StopCallback(this));
        }
    }

    /**
     * After the stop: the recorder saves and closes the session and its tracks, the foreground
     * service is let go, and the live screen closes (back to the screen that opened it).
     */
    static final class StopCallback implements Task.ResultCallback {
    private Environment2 owner;

    StopCallback(Environment2 environment2) {
        owner = environment2;
    }

    @Override
    public final void onResult(Object result, Exception error) {
        try {
            // The reflective call runs only when a recording handle exists; stopping and the state
            // change below run either way.
            if (owner.appContext.getCoreObject() != null) {
                Object handle = owner.appContext.getCoreObject();
                long latestTimestamp = owner.source.getLatestTimestamp();
                // Reflective call with the latest timestamp; a failure is rethrown as its cause.
                try {
                    Object[] args = {latestTimestamp};
                    ((Class) ClassLoaderHelper.callReflective(186, 3, '\u918e')).getMethod("\u02ce\u02ce", long.class).invoke(handle, args);
                }
                catch(Throwable failure) {
                    // Reflective invoke wraps failures; the cause is rethrown when present,
                    // otherwise the wrapper itself.
                    Throwable cause = failure.getCause();
                    if(cause != null) {
                        throw cause;
                    }

                    throw failure;
                }
            }

            owner.appContext.recorder.stopRecording();
            owner.appContext.getAppState().cancel(TaskHandler.TaskType.Recording);
            owner.navigator.close();
        }
        catch(Throwable thrown) {
            // Rethrown unchecked, so checked exceptions leave onResult undeclared.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
    }

    /**
     * Dims the status button once the status has been good for DIM_DELAY_MS without interaction.
     * reset restarts the wait; refresh re-reads the state and tells the screen, each second (the
     * toolbar's recorded time follows).
     */
    final class DimTimer implements Runnable {
        private long lastReset;

        final void reset() {
            lastReset = System.currentTimeMillis();
            refresh();
        }

        final void refresh() {
            handler.removeCallbacks(this);
            final boolean dim = !active && isStatusOk() && System.currentTimeMillis() - lastReset >= DIM_DELAY_MS;
            statusDimmed = dim;
            listener.updateViews();
            if (!paused)
                handler.postDelayed(this, 1000);
        }

        @Override
        public final void run() {
            refresh();
        }
    }

    /** Opens the large status panel, or closes it when it is open. */
    public static final class StatusButtonAction extends Action2 {
        private final Environment2 owner;

        public StatusButtonAction(final Environment2 owner) {
            this.owner = owner;
        }

        @Override
        public final void execute(final Object view) {
            if (owner.listener.isStatusPanelOpen())
                owner.listener.hideStatusPanel();
            else
                owner.listener.showStatusPanel(owner.appContext.createEmptyBundleHolder());
            owner.worker.reset();
        }
    }

    /** Turns the screen to the next orientation and keeps it for this session. */
    public static final class RotateAction extends Action2 {
        private final Environment2 owner;

        public RotateAction(final Environment2 owner) {
            this.owner = owner;
        }

        @Override
        public final void execute(final Object view) {
            owner.orientation = Integer.MAX_VALUE;
            owner.listener.setOrientation(Integer.MAX_VALUE);
        }
    }

    /** Opens the recorded session's screen. */
    public static final class ViewSessionAction extends CheckableItem2 {
    private Environment2 owner;

    public ViewSessionAction(Environment2 environment2) {
        super();
        owner = environment2;
    }

    @Override
    public final boolean isEnabled() {
        // Enabled only while not stopping and while there is a session.
        return !owner.busy && owner.source != null;
    }

    @Override
    public final void execute(Object parameter) {
        KeyValueStore session = SessionPresenter.createArgs(owner.appContext, owner.source.session.directory);
        owner.navigator.hideDialog(session);
    }
    }
}
