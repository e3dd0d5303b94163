/*
 * Drives the camera page, keeping one CameraSettings per session of the shared LogSessionManager.
 * While started, it keeps three jobs queued on one executor: a 1-second refresh loop, a 30-second
 * idle timeout and a 250 ms permission retry. start registers with the session dispatcher and the
 * permission provider, and may jump to the camera page while remembering the page to return to;
 * stop cancels every queued task, restarts all sessions and unregisters. Callbacks onStart,
 * onComplete and onResolved feed back into refreshView, updateTimeout and the permission task.
 * restoreState and saveState carry the chosen camera's account name and whether permissions were
 * already asked for.
 */
package app.core;

import java.util.ArrayList;
import java.util.Iterator;
import app.core.Environment2.WidgetType;
import app.core.LogSessionManager.SessionListener;
import app.core.PermissionRequest.Permission;
import app.core.PermissionRequest.PermissionCallback;
import app.core.Task.ResultCallback;

public class CameraFragment extends WidgetBase implements SessionListener, PermissionCallback {
    static final String TAG = CameraFragment.class.getSimpleName();
    /**
     * One entry per session from getSessions, in that order, built only in the constructor.
     */
    public final ArrayList<CameraSettings> cameras;
    /**
     * Account name of the camera to reselect on restore; null means the first enabled session is
     * taken instead.
     */
    public String selectedCamera;
    private final TaskExecutor executor;
    public final LogSessionManager sessionManager;
    private final Listener listener;
    /** Told which camera the user chose on the camera page (CameraConfigView). */
    public final CameraListener cameraListener;
    private final PeriodicTask periodicTask;
    private final PermissionTask permissionTask;
    private final TimeoutTask timeoutTask;
    /**
     * Set once the permission request has been sent; it is saved and restored, so a recreated
     * fragment only queues the retry task instead of asking again.
     */
    private boolean permissionsRequested;
    /**
     * Last rotation passed to setMode; it starts at -1 so that the first refreshIndex pushes any
     * non-negative rotation.
     */
    private int currentPage;
    /**
     * Mirrors whether timeoutTask is queued, so updateTimeout posts it only once and cancels it
     * only while it is pending.
     */
    private boolean timeoutScheduled;
    /**
     * True while the camera page is the visible one (set by start or setVisible); it holds off the
     * idle timeout and lets checkPermissions run.
     */
    private boolean cameraOnly;
    /**
     * Page to go back to once a session reports onStart; None means no switch back is pending.
     */
    private WidgetType returnMode;
    /**
     * Guards updateTimeout, so no timeout is posted between stop and the next start.
     */
    private boolean started;
    /**
     * The queued SelectModeTask, kept so that stop or a later onStart can cancel it.
     */
    private Runnable pendingSelect;

    public interface Listener {
        void onChanged();
    }

    public interface CameraListener {
        void onCameraSelected(ApiSession camera);
    }

    /**
     * Refreshes the view and reposts itself every 1000 ms; the loop ends only when stop removes it
     * from the executor.
     */
    final class PeriodicTask implements Runnable {
        private CameraFragment fragment = CameraFragment.this;

        private PeriodicTask() {
        }

        PeriodicTask(byte b) {
            this();
        }

        @Override
        public final void run() {
            this.fragment.refreshView();
            this.fragment.executor.postDelayed(this.fragment.periodicTask, 1000);
        }
    }

    /**
     * Runs 250 ms after checkPermissions or onResolved queued it. If every enabled session is
     * stopped, it refreshes and asks the manager to prepare them; otherwise it does nothing and is
     * not reposted.
     */
    final class PermissionTask implements Runnable {
        private CameraFragment fragment = CameraFragment.this;

        private PermissionTask() {
        }

        PermissionTask(byte b) {
            this();
        }

        @Override
        public final void run() {
            String tag = CameraFragment.TAG;
            // Drops any other queued copy, so a double post does not run it twice.
            this.fragment.executor.removeCallbacks(this.fragment.permissionTask);
            if (this.fragment.sessionManager.allEnabledStopped()) {
                this.fragment.refreshView();
                this.fragment.sessionManager.prepareEnabled();
            }
        }
    }

    /**
     * Fires after the 30-second idle delay set in updateTimeout; the null session makes
     * closeSessions close every session.
     */
    final class TimeoutTask implements Runnable {
        private CameraFragment fragment = CameraFragment.this;

        private TimeoutTask() {
        }

        TimeoutTask(byte b) {
            this();
        }

        @Override
        public final void run() {
            String tag = CameraFragment.TAG;
            this.fragment.closeSessions((ApiSession) null, 1);
        }
    }

    /**
     * Switches the environment to the page of the given mode, and does nothing if that mode has no
     * page.
     */
    final class SelectModeTask implements Runnable {
        private CameraFragment fragment = CameraFragment.this;
        private final WidgetType mode;

        public SelectModeTask(WidgetType mode) {
            this.mode = mode;
        }

        @Override
        public final void run() {
            Environment2 environment = this.fragment.environment;
            int indexOf = environment.widgetTypes.indexOf(this.mode);
            if (indexOf >= 0) {
                environment.listener.selectPage(indexOf);
            }
        }
    }

    /**
     * The three tasks are built once here because start, stop and the other methods post and
     * remove these same instances; eventHandler is handed to the session manager to receive
     * forwarded events.
     */
    public CameraFragment(Environment2 environment, HomeNavigator navigator, Listener listener, ApiSession.Listener eventHandler) {
        super(environment, navigator);
        this.listener = listener;
        this.cameraListener = new PreviewSelection();
        this.sessionManager = this.context.getLogSessionManager();
        this.executor = this.context.getFileHelper().createTask();
        this.currentPage = -1;
        this.periodicTask = new PeriodicTask((byte) 0);
        this.permissionTask = new PermissionTask((byte) 0);
        this.timeoutTask = new TimeoutTask((byte) 0);
        this.cameras = new ArrayList<>();
        for (ApiSession session : this.sessionManager.getSessions()) {
            this.cameras.add(new CameraSettings(this, session));
        }
        this.sessionManager.forwardEvent(eventHandler);
    }

    /** The chosen camera shows its preview. */
    static final class PreviewSelection implements CameraListener {
        @Override
        public final void onCameraSelected(ApiSession camera) {
            camera.setAutoSync(true);
        }
    }

    public final AppContext getHost() {
        return this.context;
    }

    public final HomeNavigator getSession() {
        return this.host;
    }

    /**
     * Clears every camera's switch and tells each bound view; CameraItem and VideoItem call it
     * before resetting or resuming the enabled sessions.
     */
    final void resetCameras() {
        for (CameraSettings camera : this.cameras) {
            camera.switchOn = false;
            if (camera.listener != null) {
                camera.listener.onSettingsChanged();
            }
        }
    }

    /**
     * Marks and auto-syncs at most one camera: the one whose account name matches selectedCamera,
     * or, with no saved name, the first enabled session. For example, a saved name "b" with
     * sessions a, b, c flags only b; if none matches, nothing changes. It always returns true.
     */
    @Override
    public boolean restoreState(KeyValueStore arguments, KeyValueStore savedState) {
        this.selectedCamera = savedState != null ? savedState.getString("selectedCamera") : null;
        this.permissionsRequested = savedState != null && savedState.getBoolean("permissionsRequested", false);
        Iterator it = this.cameras.iterator();
        while (true) {
            if (it.hasNext()) {
                CameraSettings camera = (CameraSettings) it.next();
                ApiSession session = camera.settings;
                if ((this.selectedCamera == null && session.isEnabled()) || (this.selectedCamera != null && this.selectedCamera.equals(session.getAccountName()))) {
                    camera.pendingChange = true;
                    session.setAutoSync(true);
                    break;
                }
            } else {
                break;
            }
        }
        return true;
    }

    @Override
    public final void start() {
        super.start();
        this.started = true;
        this.sessionManager.dispatcher.add(this);
        this.context.getTimerProvider().callbacks.add(this);
        Environment2 environment = this.environment;
        // The page showing at start decides cameraOnly, which the timeout and permission checks
        // below depend on.
        WidgetType current = environment.widgetTypes.get(environment.currentPage);
        if (current == WidgetType.Camera) {
            this.cameraOnly = true;
        }
        this.executor.postDelayed(this.periodicTask, 1000);
        refreshIndex();
        updateTimeout();
        // Cleared before the check below, so only a forced jump to the camera page records a
        // return page.
        this.returnMode = WidgetType.None;
        // When some session is active but not every enabled one is ready, and the user is on
        // another page, it jumps to the camera page and keeps the previous page in returnMode for
        // onStart.
        if (!this.sessionManager.allEnabledReady2() && this.sessionManager.anyActive() && !this.cameraOnly) {
            Environment2 environment2 = this.environment;
            int indexOf = environment2.widgetTypes.indexOf(WidgetType.Camera);
            if (indexOf >= 0) {
                environment2.listener.selectPage(indexOf);
            }
            this.returnMode = current;
            checkPermissions();
        } else if (this.cameraOnly) {
            checkPermissions();
        }
        refreshView();
    }

    @Override
    public final void stop() {
        super.stop();
        this.started = false;
        this.executor.removeCallbacks(this.periodicTask);
        if (this.pendingSelect != null) {
            this.executor.removeCallbacks(this.pendingSelect);
        }
        this.executor.removeCallbacks(this.timeoutTask);
        this.executor.removeCallbacks(this.permissionTask);
        this.timeoutScheduled = false;
        // Sessions are restarted only after all tasks are cancelled, so no queued timeout closes
        // them afterwards.
        this.sessionManager.startAll();
        this.sessionManager.dispatcher.remove(this);
        this.context.getTimerProvider().callbacks.remove(this);
    }

    /**
     * The flag is stored as cameraOnly; any change re-evaluates the idle timeout, and becoming
     * visible rechecks permissions.
     */
    @Override
    public final void setVisible(boolean cameraOnly) {
        this.cameraOnly = cameraOnly;
        updateTimeout();
        if (this.cameraOnly) {
            checkPermissions();
        }
    }

    @Override
    public final WidgetType getType() {
        return WidgetType.Camera;
    }

    /**
     * Writes the two keys that restoreState reads; a null selectedCamera is written as null.
     */
    @Override
    public KeyValueStore saveState() {
        KeyValueStore newBundle = this.context.createEmptyBundleHolder();
        newBundle.putString("selectedCamera", this.selectedCamera);
        newBundle.putBoolean("permissionsRequested", this.permissionsRequested);
        return newBundle;
    }

    /**
     * Pushes the rotation to the session manager only when it changed, then re-evaluates the
     * timeout and, on the camera page, the permissions.
     */
    public final void refreshIndex() {
        // the live screen's display rotation in degrees, which the phone camera's recording follows
        int current = this.environment.listener.getRotationDegrees();
        if (this.currentPage != current) {
            this.currentPage = current;
            this.sessionManager.setMode(this.currentPage);
        }
        updateTimeout();
        if (this.cameraOnly) {
            checkPermissions();
        }
    }

    /**
     * Notifies each bound camera view and then the fragment listener; the periodic loop and most
     * state changes end here.
     */
    @Override
    public final void refreshView() {
        for (CameraSettings camera : this.cameras) {
            if (camera.listener != null) {
                camera.listener.onSettingsChanged();
            }
        }
        this.listener.onChanged();
    }

    /**
     * The page is idle when it is not the camera page and no session is active. Idle and started
     * posts the timeout once; leaving idle cancels it. For example, leaving the camera page at t=0
     * with no active session closes all sessions at t=30 s, unless a session starts or the camera
     * page returns first.
     */
    private void updateTimeout() {
        boolean idle = false;
        if (!this.cameraOnly && !this.sessionManager.anyActive()) {
            idle = true;
        }
        if (idle && !this.timeoutScheduled && this.started) {
            this.timeoutScheduled = true;
            this.executor.postDelayed(this.timeoutTask, 30000);
        } else if (!idle && this.timeoutScheduled) {
            this.timeoutScheduled = false;
            this.executor.removeCallbacks(this.timeoutTask);
        }
    }

    /**
     * Acts only while every enabled session is stopped. The first time, if some enabled session is
     * ready, it asks for camera, audio and storage permission. After that, or if none is ready, it
     * queues PermissionTask in 250 ms, unless the provider's requested flag is set.
     */
    private void checkPermissions() {
        if (this.sessionManager.allEnabledStopped()) {
            if (this.permissionsRequested || !this.sessionManager.anyEnabledReady()) {
                if (!this.context.getTimerProvider().requested) {
                    // Removing before posting keeps at most one PermissionTask queued.
                    this.executor.removeCallbacks(this.permissionTask);
                    this.executor.postDelayed(this.permissionTask, 250);
                }
                return;
            }
            this.permissionsRequested = true;
            this.context.getTimerProvider().requestAll(this.host, Permission.Camera, Permission.RecordAudio, Permission.AndroidWriteExternalStorage);
        }
    }

    /**
     * Reacts only if this fragment has asked for permissions; it then requeues the 250 ms
     * PermissionTask.
     */
    @Override
    public void onResolved() {
        if (this.permissionsRequested) {
            this.executor.removeCallbacks(this.permissionTask);
            this.executor.postDelayed(this.permissionTask, 250);
        }
    }

    /**
     * Cancels the timeout and permission tasks first, so neither runs once closing has begun. A
     * given session has its results fetched with code; null closes every session asynchronously.
     * Results and errors of both tasks are ignored.
     */
    final void closeSessions(ApiSession session, int code) {
        this.executor.removeCallbacks(this.timeoutTask);
        this.executor.removeCallbacks(this.permissionTask);
        this.timeoutScheduled = false;
        if (session != null) {
            session.getResults(code).subscribe(new ResultCallback() {
                @Override
                public final void onResult(Object obj, Exception exc) {
                }
            });
        } else {
            this.sessionManager.closeSessionsAsync(code).subscribe(new ResultCallback() {
                @Override
                public final void onResult(Object obj, Exception exc) {
                }
            });
        }
    }

    @Override
    public final void onComplete() {
        refreshView();
    }

    /**
     * If a session is active and start forced the camera page, the stored page is reopened after
     * 1500 ms. returnMode is then cleared, so this happens only once per forced jump.
     */
    @Override
    public final void onStart() {
        refreshView();
        updateTimeout();
        if (this.sessionManager.anyActive()) {
            Environment2 environment = this.environment;
        }
        if (this.sessionManager.anyActive() && this.returnMode != WidgetType.None) {
            if (this.pendingSelect != null) {
                this.executor.removeCallbacks(this.pendingSelect);
            }
            this.pendingSelect = new SelectModeTask(this.returnMode);
            this.executor.postDelayed(this.pendingSelect, 1500);
            this.returnMode = WidgetType.None;
        }
    }

    /**
     * Lets callers outside the class rerun checkPermissions.
     */
    public final void retryPermissions() {
        checkPermissions();
    }
}
