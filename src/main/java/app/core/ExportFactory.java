/*
 * Presenter for an export queue screen. restoreState loads the saved queue from the primary
 * storage's JSON folder, reattaches to a worker thread registered as "exportQueueWorker" and fails
 * any entry whose worker is gone. startQueue and processQueue then take each queued item in turn:
 * they open its recorded session (waiting through observer callbacks while it loads), build an
 * exporter for its format and run it on that named thread. onFinished stores the result and moves
 * to the next item until the queue runs out or is cancelled. Worker progress goes to weakly held
 * listeners, and inner handlers back the delete, storage choice and start menu actions.
 */
package app.core;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ExportFactory extends Presenter implements TaskThread.TaskListener, RecordingSession.Observer,
        PermissionRequest.PermissionCallback {

    public final AppContext context;
    public final HomeNavigator view;
    final Refresher refresher;
    /**
     * Held weakly and told of each progress update in onUpdate.
     */
    public final WeakList<Listener> listeners;
    public ExportQueue queue;
    List<FileStore> storages;
    Prefs prefs;
    /**
     * True only while the request sent by startExportTask has not yet answered.
     */
    public boolean exporting;
    /**
     * Progress values copied from the worker by onUpdate, which skips them while paused.
     */
    public int selectedCount;
    public int selectedPosition;
    /**
     * Handle for startExportTask's subscription, cancelled in pause so its callback does not run
     * later.
     */
    private CancelHandle2 pendingTask;
    /**
     * A session that was still loading when processQueue reached it; onStop turns it into an
     * exporter and clears it.
     */
    private RecordingSession pendingItem;
    /**
     * Non-null while an export thread runs; every start site checks it so a second thread is never
     * launched.
     */
    private TaskThread worker;
    private boolean exportStarted;
    /**
     * Set through the exit confirmation; when the cancelled worker reports back, onFinished closes
     * the view instead of refreshing.
     */
    private boolean stopping;
    /**
     * Primary storage found in restoreState, used for the logs folder and the temporary zip
     * folder.
     */
    private FileStore session;
    /**
     * Kept across recreation through saveState, so the permission request runs only on the first
     * resume.
     */
    private boolean permissionsRequested;
    boolean paused;

    public ExportFactory(AppContext context, HomeNavigator view, Refresher refresher) {
        this.context = context;
        this.view = view;
        this.refresher = refresher;
        this.listeners = new WeakList<>();
    }

    @Override
    public final AppContext getSessionInfo() {
        return this.context;
    }

    @Override
    public final HomeNavigator getErrorInfo() {
        return this.view;
    }

    @Override
    public final boolean restoreState(KeyValueStore bundle2, KeyValueStore bundle2_1) {
        boolean boolean1;
        this.paused = false;
        // A worker may outlive an earlier presenter; pointing its listener at this presenter makes
        // its later callbacks reach here.
        TaskThread taskThread = this.context.taskRunner.threadsByName.get("exportQueueWorker");
        if (taskThread != null)
            taskThread.listenerRef = new WeakReference<TaskThread.TaskListener>(this);
        this.worker = taskThread;
        this.prefs = this.context.createNamedStore("uiprefs_export_queue");
        this.storages = this.context.listStorageDirs();
        FileStore _s = this.context.findPrimaryStorageDir();
        this.session = _s;
        if (_s == null)
            boolean1 = false;
        else {
            this.queue = ExportQueue.load(this.session.getJsonDir(), this.context.getFileHelper().createResult(), this.storages);
            // With no live worker the current entry cannot still be exporting, so it is closed as
            // ErrorProcessDied with a finish time of Long.MAX_VALUE.
            if (this.worker == null || this.worker.cancelled)
                this.queue.finish(ExportBase.ExportStatus.ErrorProcessDied, Long.MAX_VALUE, VideoFormat.None);
            else
                this.view.setDirty(true);
            // Only a fresh start (no saved state) inserts the "newItem" from buildItemBundle at
            // the front; after recreation it is skipped so the item is not queued twice.
            if (bundle2_1 == null && bundle2.containsKey("newItem")) {
                ExportQueue exportqueue = this.queue;
                RecordingSession2 session = this.context.getFileHelper().createResult().fromJson(bundle2.getString("newItem"), RecordingSession2.class);
                exportqueue.items.add(0, session);
                exportqueue.save();
            }
            this.permissionsRequested = bundle2_1 == null ? false : bundle2_1.getBoolean("permissionsRequested", false);
            // Each file in every storage's exports folder becomes an item appended to the queue,
            // which is saved once per storage whose exports folder is non-null.
            Iterator<FileStore> iter = storages.iterator();
            while (iter.hasNext()) {
                FileStore sp = iter.next();
                final ExportQueue queue = this.queue;
                File outDir = sp.getExportsDir();
                if (outDir != null) {
                    File[] arr = outDir.listFiles();
                    if (arr != null) {
                        for (File file: arr) {
                            RecordingSession2 session =
                                    RecordingSession2.fromFile(file);
                            queue.items.add(session);
                        }
                    }
                    queue.save();
                }
            }

            boolean1 = true;
        }
        return boolean1;
    }

    @Override
    public final void resume() {
        this.paused = false;
        this.context.getNetworkClient().sendScreen(decodeString(new char[]{}).intern());
        // Registers for timer-provider callbacks such as onResolved; pause removes the
        // registration.
        this.context.getTimerProvider().callbacks.add(this);
        // The first resume asks for the IosPhotos permission and only refreshes. Later resumes
        // just refresh while the provider's requested flag is set, and otherwise start the export
        // task.
        if (!this.permissionsRequested) {
            this.permissionsRequested = true;
            this.context.getTimerProvider().requestAll(this.view, PermissionRequest.Permission.IosPhotos);
            this.refresher.refresh();
        } else if (this.context.getTimerProvider().requested)
            this.refresher.refresh();
        else
            startExportTask();
    }

    @Override
    public final void pause() {
        this.paused = true;
        if (this.pendingTask != null) {
            this.pendingTask.cancel();
            this.pendingTask = null;
        }
        this.context.getTimerProvider().callbacks.remove(this);
    }

    @Override
    public final KeyValueStore saveState() {
        // Only the permission flag goes into the bundle; the queue itself is saved to disk by its
        // own save calls.
        this.paused = true;
        KeyValueStore bundle = this.context.createEmptyBundleHolder();
        bundle.putBoolean("permissionsRequested", this.permissionsRequested);
        return bundle;
    }

    @Override
    public final void refresh() {
        this.refresher.refresh();
    }

    public static KeyValueStore buildItemBundle(AppContext appcontext, RecordingSession2 session) {
        KeyValueStore bundle = appcontext.createEmptyBundleHolder();
        // A null session gives an empty bundle, so restoreState inserts nothing.
        if (session == null)
            return bundle;
        bundle.putString("newItem", appcontext.getFileHelper().createResult().toJson(session, RecordingSession2.class));
        return bundle;
    }

    @Override
    public final void onResolved() {
        // Runs once the permission request resolves, taking the same path as a resume after
        // permissions.
        this.startExportTask();
    }

    // Prepares the export folder once, then refreshes the view
    private void startExportTask() {
        // Sends the request only until one has answered. The callback sets exportStarted whatever
        // the exception argument is, and the view is refreshed at once in both cases.
        if (!this.exportStarted) {
            this.exporting = true;
            AbstractThumbnailCache library = this.context.getAnalyticsTracker();
            List list = Collections.singletonList("Trackday exports");
            AbstractThumbnailCache.MissingKeysTask job = new AbstractThumbnailCache.MissingKeysTask(library, list);
            Task request = new Task<>(library.dispatcher);
            request.action = job;
            this.pendingTask = request.subscribe(new Task.ResultCallback() {
                @Override
                public final void onResult(Object object, Exception exc) {
                    exportStarted = true;
                    exporting = false;
                    refresher.refresh();
                }
            });
        }
        this.refresher.refresh();
    }

    @Override
    public final void onFinished(CacheTask task) {
        ExportBase base = (ExportBase) task;
        // Stores the exporter's status, finish time and video format on the current queue entry.
        this.queue.finish(base.getStatus(), base.getFinishTime(), base.getVideoFormat());
        // Clearing the registry entry and the field lets processQueue start a fresh thread for the
        // next item.
        this.context.taskRunner.threadsByName.put("exportQueueWorker", null);
        this.worker = null;
        // A normal finish goes straight on to the next item; a cancel ends the whole run and
        // clears the Exporting app state.
        if (!task.isCancelled()) {
            this.processQueue();
            return;
        }
        this.view.setDirty(false);
        this.context.getAppState().cancel(TaskHandler.TaskType.Exporting);
        if (this.stopping) {
            this.view.close();
            this.stopping = false;
        } else if (!this.paused)
            this.refresher.refresh();
    }

    @Override
    public final void onUpdate(int i, int j) {
        if (this.paused)
            return;
        this.selectedPosition = i;
        this.selectedCount = j;
        this.listeners.forEachLive(new WeakList.RefConsumer<Listener>() {
            @Override
            public final void accept(Listener lp) {
                lp.onListChanged();
            }
        });
    }

    @Override
    public final void onStart() {

    }

    @Override
    public final void onTrimMemory() {

    }

    /**
     * Chooses the exporter from the format of queue.current. Most exporters get a 120000L value
     * and a flag that is true only when the view is neither loading nor empty. For example,
     * SessionCsvVersion2 yields a CsvLogExporter built with version 2. The feed is null when the
     * item has no session id.
     */
    private ExportBase createExporter(RecordingSession feed) {
        ExportBase object1 = null;
        RecordingSession2 item = queue.current;
        switch (item.getFormat()) {
            case SessionOverlaidVideo: {
                File file3 = new File(this.session.getLogsDir(), "video_export_log.txt");
                object1 = new VideoExportJob(context, feed, item, 120000L, !view.isLoading() && !view.isEmpty(), file3);
                break;
            }
            case SessionCsvVersion1:
                object1 = new CsvLogExporter(context, feed, item, 120000L, !view.isLoading() && !view.isEmpty(), 1);
                break;
            case SessionCsvVersion2:
                object1 = new CsvLogExporter(context, feed, item, 120000L, !view.isLoading() && !view.isEmpty(), 2);
                break;
            case SessionNmea:
                object1 = new NmeaExporter(feed, item, 120000L, !view.isLoading() && !view.isEmpty());
                break;
            case SessionRcz: {
                // A missing expert setting counts as false.
                Boolean saveOutput = (Boolean) this.context.settings.values.get("otherExpertSaveDeviceOutput");
                boolean savetofile = saveOutput == null ? false : saveOutput;
                object1 = new ZipExportTask(this.context.getFileHelper().createResult(), feed, item, this.session.getTempZipDir(), savetofile);
                break;
            }
            case BackupRcz:
                object1 = new SessionZipExporter(context, item);
                break;
            case SessionOdsLapList:
                object1 = new OdsLapListExporter(context, feed, item, view.isLoading(), !view.isLoading() && !view.isEmpty());
                break;
            case SessionSlkLapList:
                object1 = new SylkExporter(context, feed, item, view.isLoading(), !view.isLoading() && !view.isEmpty());
                break;
            default:
                object1 = new RaceLogTextExporter(context, feed, item, 120000L, !view.isLoading() && !view.isEmpty());
                break;
        }
        return object1;
    }

    final void processQueue() {
        int position;
        // Loops only while nothing is current. Every branch ends with the break below except the
        // no-data case, which continues to the next entry.
        while (this.queue.current == null) {
            // getCount gives -1 when the saved storage id matches none of the storages; clamping
            // turns that into 0, the first storage.
            position = Math.max(0, new StorageSelectHandler().getCount());
            FileStore paths = this.storages.get(position);
            if (paths == null)
                break;
            RecordingSession2 result = this.queue.startNext(paths);
            // Null means nothing is left to start, so the dirty mark and the Exporting state are
            // cleared.
            if (result == null) {
                this.view.setDirty(false);
                this.context.getAppState().cancel(TaskHandler.TaskType.Exporting);
            } else if (result.getSessionId() == null) {
                ExportBase ob = this.createExporter(null);
                if (this.worker == null)
                    this.worker = this.context.taskRunner.startThread("exportQueueWorker", this, ob);
            } else {
                // The session folder path is built under the examples or sessions folder from the
                // session id, ending in a separator.
                File file = result.isExample()? this.context.findPrimaryStorageDir().getExamplesDir() : this.context.findPrimaryStorageDir().getSessionsDir();
                String s = new File(file, result.getSessionId()).getAbsolutePath() + File.separator;
                RecordingSession feed = this.context.getFileHelper().helper.openSession(s);
                // A session that cannot be opened is closed as ErrorNoData, and the loop tries the
                // next entry.
                if (feed == null) {
                    this.queue.finish(ExportBase.ExportStatus.ErrorNoData, Long.MAX_VALUE, VideoFormat.None);
                    continue;
                } else if (feed.started) {
                    // Wait until the feed has loaded, see onStop()
                    this.pendingItem = feed;
                    feed.observers.add(this);
                } else {
                    ExportBase ob = this.createExporter(feed);
                    if (this.worker == null)
                        this.worker = this.context.taskRunner.startThread("exportQueueWorker", this, ob);
                }
            }

            if (!this.paused)
                this.refresher.refresh();
            break;
        }
    }

    @Override
    public final void onStop() {
        // Called as the session's observer once a session parked by processQueue stops; it
        // detaches, then starts that session's exporter.
        if (this.pendingItem != null) {
            decodeString(new char[]{}).intern();
            this.pendingItem.observers.remove(this);
            ExportBase ob = createExporter(this.pendingItem);
            if (this.worker == null)
                this.worker = this.context.taskRunner.startThread("exportQueueWorker", this, ob);
            this.pendingItem = null;
        }
    }

    /**
     * Cancels a running worker with a 5000 value and removes the registry entry, so a later
     * restoreState does not reattach to it.
     */
    final void setStopping(boolean flag) {
        this.stopping = flag;
        if (this.worker != null)
            this.worker.cancel(5000);
        this.context.taskRunner.threadsByName.put("exportQueueWorker", null);
    }

    @Override
    public final void destroy() {
    }

    /**
     * Returns right away when no live worker exists; otherwise the confirmation's callback stops
     * the export, and true is still returned.
     */
    public final boolean confirmExit() {
        if (!(worker != null && !worker.cancelled))
            return true;
        view.askConfirm(this.context.getPrefs().getString(10, 1013, ""), this.context.getPrefs().getString(10, 1014, ""), new HomeNavigator.Callback() {
            @Override
            public final void run2() {
                setStopping(true);
            }
        });
        return true;
    }

    void refreshIfNotPaused() {
        if (!this.paused)
            this.refresher.refresh();
    }

    boolean shouldShowWarning() {
        // True only when the view is neither loading nor empty; StartExportHandler then warns
        // before starting.
        return !this.view.isLoading() && !this.view.isEmpty();
    }

    /**
     * Marks the view dirty and registers the Exporting state before the first item is taken, so
     * the queue-end paths have that state to clear.
     */
    void startQueue() {
        this.view.setDirty(true);
        KeyValueStore bundle = this.context.createEmptyBundleHolder();
        this.context.getAppState().execute(this.view, bundle, TaskHandler.TaskType.Exporting);
        this.processQueue();
    }

// Menu action that removes the items that are neither ready nor started, after confirmation
public final class DeleteAllHandler extends CheckableItem2 {
    final ExportFactory factory;

    public DeleteAllHandler() {
        super();
        this.factory = ExportFactory.this;
    }

    @Override
    public final void execute(Object param) {
        DeleteAllHandler self = this;
        this.factory.view.askConfirm(this.factory.context.getPrefs().getString(10, 1011, ""), this.factory.context.getPrefs().getString(10, 1012, ""), new HomeNavigator.Callback() {
            @Override
            public final void run2() {
                ExportQueue queue = self.factory.queue;
                // Removal goes through the iterator so the list can shrink during the walk; each
                // removed item's output is deleted too, and the queue is saved once at the end.
                Iterator<RecordingSession2> iterator = queue.items.listIterator();
                while (iterator.hasNext()) {
                    RecordingSession2 item = iterator.next();
                    if (!item.isReadyToStart() && !item.isStarted()) {
                        ExportQueue.deleteOutput(item);
                        iterator.remove();
                }
                }
                queue.save();
                self.factory.refreshIfNotPaused();
            }
        });
    }
}

// Choice field for export storage selection
public final class StorageSelectHandler extends ChoiceField {
    private ExportFactory factory;

    public StorageSelectHandler() {
        this.factory = ExportFactory.this;
    }

    // Get list of available storage locations
    @Override
    public final List<String> getLabels() {
        List<String> labels = new ArrayList<>();
        // Labels follow the storages list order, so their indexes match getCount and select.
        for (FileStore paths : factory.storages)
            labels.add(paths.describe(factory.context, true));
        return labels;
    }

    // Get currently selected storage location index
    @Override
    public final int getCount() {
        // The saved "exportStorage" id is matched against the storages by StorageResolver; indexOf
        // then gives its position, or -1 if none matches.
        FileStore paths =
                StorageResolver.resolve(factory.prefs.getString("exportStorage", null),
                        factory.storages);
        return factory.storages.indexOf(paths);
    }

    // Save selected storage location
    @Override
    public final void select(int index) {
        FileStore paths = factory.storages.get(index);
        Prefs.PrefsEditor editor = factory.prefs.edit();
        // A null entry writes nothing, and the editor is still applied.
        if (paths != null)
            editor.putString("exportStorage", paths.getId());
        editor.apply();
    }

    // Enable only if multiple storage locations available
    @Override
    public final boolean isEnabled() {
        return factory.storages.size() > 1;
    }
}

// Menu item that starts exporting the queue
public final class StartExportHandler extends Action2 implements HomeNavigator.Callback {
    final ExportFactory factory;

    public StartExportHandler() {
        this.factory = ExportFactory.this;
    }

    // Starts the queue right away, or shows a warning first when neither view condition holds
    @Override
    public final void execute(Object param1) {
        // Without the warning condition the queue starts at once.
        if (!factory.shouldShowWarning()) {
            for (RecordingSession2 item : factory.queue.items) {
                if (item.isReadyToStart() &&
                        item.getFormat() == SessionType.SessionOverlaidVideo) {
                    break;
                }
            }
        factory.startQueue();
            return;
        }
        // The warning text is filled with 120 and three further resource strings.
        String prompt = String.format(
                factory.context.getPrefs().getString(10, 1501, ""),
                120,
                factory.context.getPrefs().getString(10, 1601, ""),
                factory.context.getPrefs().getString(10, 1602, ""),
                factory.context.getPrefs().getString(10, 1603, ""));
        StartExportHandler self = this;
        // This handler is passed as the callback whose run2 starts the queue; the extra callback
        // clears the view's errors.
        factory.view.askAction(prompt, this, new HomeNavigator.Callback() {
            @Override
            public final void run2() {
                self.factory.view.clearErrors();
            }
        });
    }

    @Override
    public final void run2() {
        factory.startQueue();
    }
}

    /**
     * Told whenever the worker reports new progress.
     */
    public interface Listener {
        void onListChanged();
    }

    /**
     * Redraws the screen; the presenter calls it after most state changes unless paused.
     */
    public interface Refresher {
        void refresh();
    }
    /**
     * Set once in the static initializer; only its low 16 bits affect the result, through the char
     * cast.
     */
    private static long decodeKey;

    // Decodes an obfuscated string literal
    private static String decodeString(char[] s) {
        // The encoded text is not in the source: lost data decodes to an empty text
        if (s.length == 0) {
            return "";
        }
        // The first char is the key. Each later char at index i is XORed with i times that key and
        // with decodeKey, so the result is one char shorter than the input.
        char k = s[0];
        char c[] = new char[s.length - 1];
        for (int ii = 1; ii < s.length; ii++) {
            c[ii - 1] = (char) (s[ii] ^ (ii * k) ^ decodeKey);
        }
        return new String(c);
    }

    private static void initDecodeKey() {
        decodeKey = 6424271343681716143L;
    }

    static {
        initDecodeKey();
    }

}
