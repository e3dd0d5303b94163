/*
 * Runs an import screen: input files and file sources share one sorted row list, and each added
 * file is copied into a fresh input folder by a background worker. The chosen format builds a task
 * that turns those files into output in a target folder. The format setting follows the files:
 * updateSelection may switch it to one that fits, refreshSelection marks which rows it takes, and
 * ImportEnabledState decides when an import may start. Copy tasks and the final format task share
 * one SequentialRunner on the thread named importWorker, and onFinished acts on the result. While
 * paused is set, every call to the callbacks listener is skipped.
 */
package app.core;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ImportManager extends Presenter implements StateListener, FileSource.Listener, TaskThread.TaskListener {

    /**
     * Receiver for view refreshes and state saves; every call to it in this class is skipped while
     * paused is set.
     */
    public static interface ImportListener {
        public void refreshView();
        public void persistState();
    }

    public static enum ImportFormat {
        DL1,
        RenaultRS,
        Gpmf,
        Nmea0183,
        PerformanceBox,
        RaceChronov1,
        Rcz,
        Fit,
        VideoOnly
    }

    /**
     * Repeating one-second tick, first posted by resume and removed by pause; each run posts
     * itself again, so it keeps running until pause cancels it.
     */
    final class PollTask implements Runnable {

        private ImportManager manager;

        private PollTask() {
            this.manager = ImportManager.this;
        }

        @Override
        public void run() {
            // notifyTasks checks paused on its own, so only the view refresh needs the check here.
            if (!manager.paused)
                manager.callbacks.refreshView();
            manager.notifyTasks();
            manager.scheduler.postDelayed(manager.pollTask, 1000);
        }

    }

    /**
     * Format choice stored under key importFormat in the uiprefs_import store; options, selected
     * and getDefaultValue come from ListSetting.
     */
    public final class ImportFormatSetting extends ListSetting {

        private ImportManager manager;

        public ImportFormatSetting() {
            super(ImportManager.this.prefs, "importFormat");
            this.manager = ImportManager.this;
        }

        @Override
        public String toDisplayString(Object v) {
            int id;

            // Maps each format to a string id, which is looked up in the context prefs; a value
            // outside the cases gets id 0.
            switch ((ImportFormat) v) {
                case Rcz:
                    id = 3309;
                    break;
                case Nmea0183:
                    id = 3311;
                    break;
                case PerformanceBox:
                    id = 3312;
                    break;
                case RaceChronov1:
                    id = 3310;
                    break;
                case DL1:
                    id = 3313;
                    break;
                case RenaultRS:
                    id = 3314;
                    break;
                case Gpmf:
                    id = 3315;
                    break;
                case Fit:
                    id = 3316;
                    break;
                case VideoOnly:
                    id = 3317;
                    break;
                default:
                    id = 0;
                    break;
            }

            return this.manager.context.getPrefs().getString(10, id, "");
        }

        /**
         * The order of this list matters: updateSelection picks the first format in this order
         * that fits the current files, so Rcz is tried first and VideoOnly last.
         */
        @Override
        public final List<ImportFormat> loadOptions() {
            List<ImportFormat> list = new ArrayList<>();
            list.add(ImportFormat.Rcz);
            list.add(ImportFormat.Gpmf);
            list.add(ImportFormat.Fit);
            list.add(ImportFormat.Nmea0183);
            list.add(ImportFormat.DL1);
            list.add(ImportFormat.RenaultRS);
            list.add(ImportFormat.PerformanceBox);
            list.add(ImportFormat.RaceChronov1);
            list.add(ImportFormat.VideoOnly);
            return list;
        }

        /**
         * A new format takes a different set of files, so the cached flags on the rows are worked
         * out again before the state is saved and the view redrawn.
         */
        @Override
        public final void onValueChanged() {
            this.manager.refreshSelection();
            if (!this.manager.paused)
                this.manager.callbacks.persistState();
            if (!this.manager.paused)
                this.manager.callbacks.refreshView();
        }

    }

    /**
     * Puts file rows (kind 1) before source rows and keeps adding order within a kind. Example: a
     * file row with code 5 and a source row with code 0 compare as -1, so the file row comes
     * first.
     */
    static final class RowOrderComparator implements Comparator {

        @Override
        public int compare(Object a, Object b) {
            int ret;
            ApiResult resultA = (ApiResult) a;
            ApiResult resultB = (ApiResult) b;
            if (resultA.kind != resultB.kind)
                ret = resultA.kind != 1 ? 1 : -1;
            else
                ret = resultA.code - resultB.code;
            return ret;
        }

    }

    /**
     * One row of the import list: a file to import (kind 1, with the task in meta that copies it into
     * the input folder) or a source to pick files from (kind 2, in error). code keeps the order of adding.
     */
    public static final class ApiResult {
        public final int kind;
        public final int code;
        public final Downloadable data;
        public final ImportedFile meta;
        public final FileSource error;
        /**
         * The selected format takes this file.
         */
        public boolean cached;

        ApiResult(Downloadable data, ImportedFile meta, int code) {
            this.kind = 1;
            this.code = code;
            this.data = data;
            this.meta = meta;
            this.error = null;
        }

        ApiResult(FileSource source, int code) {
            this.kind = 2;
            this.code = code;
            this.data = null;
            this.meta = null;
            this.error = source;
        }
    }

/**
 * Start-import action: execute begins the import and isEnabled decides whether that is allowed
 * now.
 */
public final class ImportEnabledState extends Action2 {

    private ImportManager manager;

    public  ImportEnabledState() {
        this.manager = ImportManager.this;
    }

    @Override
    public void execute(Object selection) {
        this.manager.startImport();
    }

    @Override
    public boolean isEnabled() {
        // Same lookup as elsewhere in the class: options are loaded on first use, and a stored
        // selection that is not among them falls back to the default value.
        ImportManager.ImportFormatSetting formatSetting = this.manager.formatPreference;
        if (formatSetting.options == null)
            formatSetting.options = formatSetting.loadOptions();
        ImportManager.ImportFormat format = (ImportManager.ImportFormat) (formatSetting.options.contains(formatSetting.selected) ? formatSetting.selected : formatSetting.getDefaultValue());

        // Needs a ready view, a format ready flag, no block from restoreState, at least one file
        // row, and no file row whose copy was cancelled, is still running or failed. Formats other
        // than Rcz and RaceChronov1 also need the view to report changes.
        boolean enabled =
                this.manager.view.isReady() &&
               (!ImportManager.isGeneric(format) ||
                 this.manager.view.hasChanges()) &&
                 this.manager.formatReady &&
                 !this.manager.importBlocked &&
                 !this.manager.items.stream().
                        anyMatch(r -> r.meta != null &&
                                      (r.meta.cancelled ||
                                        !r.meta.completed ||
                                         r.meta.exception != null)) &&
                         this.manager.hasRawFiles();

        // The cheaper checks run first; only then is a task built for the format to ask whether
        // the files are enough, so MoreMustBeAdded, NonePresent and ExtraFilesPresent keep it
        // disabled.
        if (enabled) {
            FormatTask.Presence preferenceState = this.manager.createTask(format).checkFiles(null);
            enabled =
                    preferenceState == FormatTask.Presence.MoreCanBeAdded ||
                        preferenceState == FormatTask.Presence.AllPresent;
        }

        return enabled;
    }

}

    public final AppContext context;

    public final HomeNavigator view;

    final ImportListener callbacks;

    /**
     * Created in the constructor after prefs is set, because the setting reads that store.
     */
    public final ImportFormatSetting formatPreference;;

    /**
     * Set when an RCZ file arrives before formatReady; onEnterState then starts the import.
     */
    private boolean formatChangePending;
    /**
     * True once restoreState got a selection bundle or onEnterState ran; until then an RCZ file
     * does not start the import.
     */
    boolean formatReady;

    /**
     * Set when onFinished leaves the screen after a session, track or vehicle profile result.
     */
    public boolean finished;

    /**
     * Kept sorted by RowOrderComparator after each insert.
     */
    public final List<ApiResult> items;
    /**
     * Rising counter handed to each new row as its code, so sorting keeps rows of one kind in
     * adding order.
     */
    private int nextOrder;

    /**
     * Null when no import thread runs; enqueue starts it and onFinished clears it.
     */
    TaskThread importWorker;

    /**
     * Weak references, so notifyTasks skips cleared entries; entries are never removed here.
     */
    public final List<WeakReference<SessionItemFormatter>> listeners;

    private final Prefs prefs;
    private final ImportSettings settings;

    /**
     * Both folders are made in restoreState; addItem copies files into inputDir and every format
     * task writes into targetDir.
     */
    private File inputDir;
    private File targetDir;

    /**
     * The format task wrapped for the worker; non-null from the start of an import until
     * onFinished, and while set, onError adds no rows.
     */
    public TaskWrapper importTask;
    /**
     * Set by restoreState when the app state refuses to let this screen run; it keeps the start
     * action disabled.
     */
    boolean importBlocked;

    /**
     * Set only from the confirm callback in cancelImport; onFinished then deletes both folders and
     * closes the view.
     */
    private boolean cancelled;

    private final PollTask pollTask;
    private final TaskExecutor scheduler;

    private EditorPage editorPage;

    /**
     * Makes the reflective editor call in resume happen at most once per instance.
     */
    private boolean resumed;
    boolean paused;

    public ImportManager(AppContext context, ImportSettings settings, HomeNavigator view, ImportListener callbacks) {
        this.context = context;
        this.settings = settings;
        this.view = view;
        this.callbacks = callbacks;

        // Prefs must exist before the format setting is built below, since its constructor reads
        // them.
        this.prefs = this.context.createNamedStore("uiprefs_import");

        this.formatPreference = new ImportFormatSetting();

        this.items = new ArrayList<>();
        this.listeners = new ArrayList<>();

        this.pollTask = new PollTask();
        this.scheduler = this.context.getFileHelper().createTask();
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
    public final String getTitle() {
        return null;
    }

    @Override
    public boolean restoreState(KeyValueStore selectionState, KeyValueStore formatState) {
        boolean ok = false;

        // The screen only sets up if the app state accepts none of DownloadingVideos, Recording
        // and Exporting; otherwise only importBlocked is set and false is returned.
        if (!this.context.getAppState().accepts(TaskHandler.TaskType.DownloadingVideos) &&
            !this.context.getAppState().accepts(TaskHandler.TaskType.Recording) &&
            !this.context.getAppState().accepts(TaskHandler.TaskType.Exporting)) {
            this.paused = false;

            this.formatReady = selectionState != null;

            Map<String, TaskThread> workers;
            TaskThread importWorker;
            workers = this.context.taskRunner.threadsByName;

            // A worker left from an earlier instance is found by name and pointed back at this
            // instance, so its onFinished reaches here.
            importWorker = workers.get("importWorker");
            if (importWorker != null)
                importWorker.listenerRef = new WeakReference<>(this);
            this.importWorker = importWorker;

            // A cancelled leftover worker is kept and the view marked dirty; any other one is
            // dropped, along with its Importing state and its name entry.
            if (this.importWorker != null) {
                if (this.importWorker.cancelled) {
                    this.view.setDirty(true);
                } else {
                    this.context.getAppState().cancel(TaskHandler.TaskType.Importing);
                    workers.put("importWorker", null);
                    this.importWorker = importWorker = null;
                }
            }

            FileStore paths = this.context.findPrimaryStorageDir();
            if (paths != null) {
                File storeDir = paths.getImportDir();
                // Each folder name carries its own System.nanoTime call, so the two names may hold
                // different numbers; the folders live under the store's import folder.
                this.inputDir = new File(storeDir, String.format(Locale.US, "input_%d", System.nanoTime()));
                this.targetDir = new File(storeDir, String.format(Locale.US, "target_%d", System.nanoTime()));
                // Folders are cleared only when no worker is attached, so a running worker's files
                // are not deleted under it.
                if (importWorker == null) {
                    FileUtils2.delete(this.targetDir, true, true);
                    FileUtils2.delete(this.inputDir, true, true);
                }
                this.inputDir.mkdirs();
                this.targetDir.mkdirs();
                // Returns true only when a primary storage folder was found and both folders were
                // requested.
                ok = true;
            }
        } else {
            this.importBlocked = true;
        }

        return ok;
    }

    @Override
    public void resume() {
        try {
            this.paused = false;
            // Runs only on the first resume before the format is ready, and only if
            // onStateChangedWithView has stored an editor page.
            if (!this.formatReady && !this.resumed) {
                this.resumed = true;
                if (this.editorPage != null) {
                    EditorPage page = this.editorPage;
                    // Reflective call on the attached editor page
                    try {
                        ((Class) ClassLoaderHelper.loadClass(209, 4, '\u1ff7')).getMethod("\u1da8", null).invoke(page, null);
                    } catch (Throwable e) {
                        // A reflective call wraps the callee's exception; its cause is rethrown so
                        // callers see the real one.
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }
                }
            }
            if (!this.paused)
                this.callbacks.persistState();
            if (!this.paused)
                this.callbacks.refreshView();
            // Starts the one-second poll; pause removes it again.
            this.scheduler.postDelayed(this.pollTask, 1000);
        } catch (Throwable thrown) {
            // Lets checked throwables from the reflective call leave resume without a throws
            // clause.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void pause() {
        this.scheduler.removeCallbacks(this.pollTask);
        this.paused = true;
    }

    @Override
    public KeyValueStore saveState() {
        // Only stops callbacks; nothing is written to a bundle, so null is returned.
        this.paused = true;
        return null;
    }

    /**
     * Only code 13 is handled. Every row's source restores its state from the bundle.
     */
    @Override
    public final void handleResult(KeyValueStore savedInstanceState, int code) {
        if (code == 13) {
            // Sources are first copied into their own list so the row list is not walked while
            // sources restore.
            List<FileSource> actions = new ArrayList<>();
            for (ApiResult result : this.items) {
                if (result.error != null)
                    actions.add(result.error);
            }
            for (FileSource action : actions)
                action.restoreState(savedInstanceState);
        }
    }

    @Override
    public final void refresh() {
        if (!this.paused)
            this.callbacks.refreshView();
    }

    public static KeyValueStore createBundle(AppContext context) {
        return context.createEmptyBundleHolder();
    }

    /**
     * Tells every live formatter to refresh, but only while not paused.
     */
    private void notifyTasks() {
        if (!this.paused) {
            for (WeakReference<SessionItemFormatter> ref : this.listeners) {
                SessionItemFormatter listener = ref.get();
                if (listener != null) {
                    listener.listener.refresh();
                }
            }
        }
    }

    /**
     * Returns true when a running, uncancelled worker exists; the user is then asked to confirm,
     * and only on confirm is the worker cancelled with a 2000 argument and the cancelled flag set.
     * With no such worker, both folders are deleted at once and false is returned.
     */
    public final boolean cancelImport() {
        boolean requiresCancel = this.importWorker != null && !this.importWorker.cancelled;

        if (!requiresCancel) {
            FileUtils2.delete(this.targetDir, true, true);
            FileUtils2.delete(this.inputDir, true, true);
        } else {
            final ImportManager manager = this;
            this.view.askChoice(this.context.getPrefs().getString(10, 3301, ""),
                                this.context.getPrefs().getString(10, 3302, ""),
                                new HomeNavigator.Callback() {

                @Override
                public void run2() {
                    manager.importWorker.cancel(2000);
                    manager.cancelled = true;
                }

            });
        }

        return requiresCancel;
    }

    /**
     * Registers this manager as the source's listener so its loaded files and errors arrive in
     * onFileLoaded and onError.
     */
    public final void addSource(FileSource accessWorker) {
        accessWorker.addListener(this);
        this.items.add(new ApiResult(accessWorker, this.nextOrder++));
        Collections.sort(this.items, new RowOrderComparator());
        if (!this.paused)
            this.callbacks.persistState();
    }

    /**
     * The extension is the text after the last dot, and a dot at index 0 gives none. Example:
     * lap.rcz gives rcz, which matches RCZ after upper-casing, while .rcz gives no extension.
     */
    public final void addInputFile(Downloadable file) {
        String name = file.getUrl();
        String extension = null;

        if (name != null) {
            int index = name.lastIndexOf('.');
            if (index > 0)
                extension = name.substring(index + 1);
        }

        // Only the first file row can trigger an automatic import, since hasRawFiles is checked
        // before this file is added.
        if (extension != null && extension.toUpperCase().equals("RCZ") && !this.hasRawFiles()) {
            this.addItem(file);
            // addItem has already run updateSelection, so the format read here is the one chosen
            // after counting this file.
            if (this.formatReady) {
                if (this.importTask == null) {
                    ImportFormatSetting formatSetting = this.formatPreference;
                    if (formatSetting.options == null)
                        formatSetting.options = formatSetting.loadOptions();
                    ImportFormat format = (ImportFormat) (formatSetting.options.contains(formatSetting.selected) ? formatSetting.selected : formatSetting.getDefaultValue());
                    FormatTask task = createTask(format);
                    this.importTask = new TaskWrapper(task);
                    // Passing true marks the format task as the runner's last task.
                    this.enqueue(this.importTask, true);
                }
                if (!this.paused)
                    this.callbacks.refreshView();
            } else
                this.formatChangePending = true;
        } else
            this.addItem(file);
    }

    /**
     * Two file rows count as the same when their URLs are equal or both null; a null URL never
     * matches a non-null one.
     */
    private void addItem(Downloadable file) {
        boolean duplicate = false;

        for (ApiResult item : this.items) {
            if (item.kind != 1)
                continue;

            String source1 = item.data.getUrl();
            String source2 = file.getUrl();

            if (source1 != null && source2 != null) {
                if (source1.equals(source2)) {
                    duplicate = true;
                    break;
                }
                continue;
            }

            if (source1 == null && source2 == null) {
                duplicate = true;
                break;
            }
        }

        if (duplicate)
            return;

        // Each accepted file gets a copy task into its own input_file_ name in inputDir; it is not
        // the last task, so the runner waits for more.
        ImportedFile wrapper = new ImportedFile(file, new File(this.inputDir, String.format(Locale.US, "input_file_%d", System.nanoTime())));
        this.enqueue(wrapper, false);

        this.items.add(new ApiResult(file, wrapper, this.nextOrder++));
        Collections.sort(this.items, new RowOrderComparator());
        // The format is chosen again first, so refreshSelection marks rows against the chosen
        // format.
        this.updateSelection();
        this.refreshSelection();

        if (!this.paused)
            this.callbacks.persistState();
        if (!this.paused)
            this.callbacks.refreshView();
    }

    /**
     * Calls start on each file row's data and drops those rows, leaving source rows in place.
     */
    private void removeImported() {
        Iterator<ApiResult> iter = this.items.iterator();
        while (iter.hasNext()) {
            ApiResult item = iter.next();
            if (item.kind == 1) {
                item.data.start();
                iter.remove();
            }
        }

        this.refreshSelection();

        if (!this.paused)
            this.callbacks.persistState();
        if (!this.paused)
            this.callbacks.refreshView();
    }

    /**
     * Runs only with file rows and only changes anything when the current format finds none or
     * extra files. It then keeps the first option, in loadOptions order, for which the files are
     * enough or more can be added; failing that, the first that needs more files; failing both,
     * the format stays. Example: if Gpmf is chosen and returns NonePresent while Fit returns
     * AllPresent, Fit is stored.
     */
    final void updateSelection() {
        if (this.hasRawFiles()) {
            ImportFormatSetting formatSetting = this.formatPreference;
            if (formatSetting.options == null)
                formatSetting.options = formatSetting.loadOptions();
            ImportFormat preference = (ImportFormat) (formatSetting.options.contains(formatSetting.selected) ? formatSetting.selected : formatSetting.getDefaultValue());
            FormatTask.Presence preferenceState = this.createTask(preference).checkFiles(null);

            if (preferenceState == FormatTask.Presence.NonePresent || preferenceState == FormatTask.Presence.ExtraFilesPresent) {
                ImportFormat applicable = null;
                ImportFormat addMore = null;

                for (ImportFormat candidate : this.formatPreference.loadOptions()) {
                    FormatTask.Presence state = this.createTask(candidate).checkFiles(null);

                    if (addMore == null && state == FormatTask.Presence.MoreMustBeAdded)
                        addMore = candidate;
                    if (applicable == null && (state == FormatTask.Presence.MoreCanBeAdded ||
                                               state == FormatTask.Presence.AllPresent))
                        applicable = candidate;
                }

                if (applicable != null) {
                    formatSetting.selected = applicable;
                    formatSetting.persist();
                } else if (addMore != null) {
                    formatSetting.selected = addMore;
                    formatSetting.persist();
                }
            }
        }
    }

    /**
     * checkFiles fills the list with the files the current format takes; each row is then flagged
     * by membership, and source rows, having no data, are never flagged.
     */
    final void refreshSelection() {
        ImportFormatSetting formatSetting = this.formatPreference;
        if (formatSetting.options == null)
            formatSetting.options = formatSetting.loadOptions();
        FormatTask task = this.createTask((ImportFormat) (formatSetting.options.contains(formatSetting.selected) ? formatSetting.selected : formatSetting.getDefaultValue()));
        List<Downloadable> cached = new ArrayList<>();

        task.checkFiles(cached);

        for (ApiResult item : this.items)
            item.cached = item.data != null && cached.contains(item.data);

        this.notifyTasks();
    }

    /**
     * True when at least one row is a file row.
     */
    final boolean hasRawFiles() {
        boolean ok = false;

        for (ApiResult item : this.items) {
            if (item.kind == 1) {
                ok = true;
                break;
            }
        }

        return ok;
    }

    /**
     * Does nothing to the worker if a format task already exists, so repeated calls start only one
     * import.
     */
    final void startImport() {
        if (this.importTask == null) {
            ImportFormatSetting formatSetting = this.formatPreference;
            if (formatSetting.options == null)
                formatSetting.options = formatSetting.loadOptions();
            FormatTask task = this.createTask((ImportFormat) (formatSetting.options.contains(formatSetting.selected) ? formatSetting.selected : formatSetting.getDefaultValue()));
            this.importTask = new TaskWrapper(task);
            this.enqueue(this.importTask, true);
        }
        if (!this.paused)
            this.callbacks.refreshView();
    }

    /**
     * Builds a fresh task for the format and hands it every row's data. DL1 and RenaultRS share
     * one class, told apart by 0 and 1; Gpmf and Fit also get the storage source file, and
     * VideoOnly gets only that file.
     */
    FormatTask createTask(ImportFormat format) {
        FormatTask task;
        File libDir;

        libDir = this.context.findPrimaryStorageDir().getSourceFile();

        switch (format) {
            case Rcz:
                task = new BackupImporter(this.context, this.targetDir);
                break;
            case RaceChronov1:
                task = new SessionFileScanner(this.context, this.targetDir);
                break;
            case DL1:
                task = new SessionFileTask(this.context, this.targetDir, 0);
                break;
            case RenaultRS:
                task = new SessionFileTask(this.context, this.targetDir, 1);
                break;
            case Nmea0183:
                task = new NmeaParser(this.context, this.targetDir);
                break;
            case PerformanceBox:
                task = new DbnFileCheck(this.context, this.targetDir);
                break;
            case Gpmf:
                task = new GpsTrackExtractor(this.context, this.targetDir, libDir);
                break;
            case Fit:
                task = new Mp4FitExtractTask(this.context, this.targetDir, libDir);
                break;
            case VideoOnly:
                task = new VideoOnlyTask(this.context, libDir);
                break;
            default:
                task = null;
                break;
        }
        for (ApiResult item : this.items) {
            if (item.data != null)
                task.addFile(item.data);
        }

        return task;
    }

    /**
     * The first call starts the importWorker thread with a new SequentialRunner, marks the view
     * dirty and records the Importing state; later calls reuse the running thread's runner.
     */
    private void enqueue(CacheTask task, boolean lastTask) {
        SequentialRunner runner;

        if (this.importWorker == null) {
            runner = new SequentialRunner();
            this.importWorker = this.context.taskRunner.startThread("importWorker", this, runner);
            this.view.setDirty(true);
            KeyValueStore state = ImportManager.createBundle(this.context);
            this.context.getAppState().execute(this.view, state, TaskHandler.TaskType.Importing);
        } else
            runner = (SequentialRunner) this.importWorker.task;
        if (lastTask)
            runner.noMoreTasks = true;
        // The pending list is changed under the runner's lock.
        synchronized (runner) {
            runner.pendingTasks.add(task);
        }
    }

    @Override
    public void onUpdate(int current, int total) {}

    /**
     * While paused nothing is cleared, so the worker stays registered by name for a later
     * restoreState to attach to.
     */
    @Override
    public void onFinished(CacheTask task) {
        if (this.paused)
            return;

        this.view.setDirty(false);
        this.context.getAppState().cancel(TaskHandler.TaskType.Importing);

        if (this.cancelled) {
            FileUtils2.delete(this.targetDir, true, true);
            FileUtils2.delete(this.inputDir, true, true);
            this.view.close();
        } else if (this.importTask != null && this.importTask.completed) {
            FormatTask.State result = this.importTask.getResult();

            // A failure or State.Empty shows an error dialog. The exception text goes into string
            // 3307, and 3308 is used when there is no exception.
            if (this.importTask.exception != null || result == FormatTask.State.Empty) {
                this.view.askConfirm(this.context.getPrefs().getString(10, 3306, ""),
                                            this.importTask.exception != null ?
                                                String.format(this.context.getPrefs().getString(10, 3307, ""), this.importTask.exception.getMessage()) :
                                                this.context.getPrefs().getString(10, 3308, ""),
                                                null);
            } else {
                File sessionDir;
                ImportFormatSetting formatSetting;
                ImportFormat format;
                StringBuilder sessionPath;
                KeyValueStore args;
                TrackSelection trackSelection;
                ChannelRegistry group;

                switch (result) {
                    case HasSession:
                        formatSetting = this.formatPreference;
                        if (formatSetting.options == null)
                            formatSetting.options = formatSetting.loadOptions();
                        format = (ImportFormat) (formatSetting.options.contains(formatSetting.selected) ? formatSetting.selected : formatSetting.getDefaultValue());

                        // Rcz output is used in place; other formats have their target folder
                        // copied into the session store first, and a null copy opens nothing.
                        sessionDir = format != ImportFormat.Rcz ?
                                     SessionStore.duplicateSession(this.context, this.targetDir) :
                                     this.targetDir;

                        this.finished = true;
                        FileUtils2.delete(this.inputDir, true, true);
                        this.view.close();

                        if (sessionDir != null) {
                            // The session path is passed with a trailing separator.
                            sessionPath = new StringBuilder();
                            sessionPath.append(sessionDir.getAbsolutePath());
                            sessionPath.append(File.separator);
                            args = SessionPresenter.createArgs(this.context, sessionPath.toString());
                            this.view.hideDialog(args);
                        }
                        break;
                    case TrackId:
                        this.finished = true;
                        FileUtils2.delete(this.inputDir, true, true);
                        this.view.close();
                        // The task writes its result as JSON in the target folder, and the view is
                        // only asked to show it when reading succeeds.
                        sessionDir = new File(this.targetDir, "trackId.json");
                        trackSelection = this.context.getFileHelper().createResult().readFromFile(sessionDir, TrackSelection.class);

                        if (trackSelection != null)
                            this.view.validatePreference(TrapEditorPresenter.buildArgs(this.context, trackSelection, null, false, false));
                        break;
                    case VehicleProfile:
                        this.finished = true;
                        FileUtils2.delete(this.inputDir, true, true);
                        this.view.close();
                        sessionDir = new File(this.targetDir, "vehicleProfile.json");
                        group = this.context.getFileHelper().createResult().readFromFile(sessionDir, ChannelRegistry.class);

                        if (group != null)
                            this.view.showSwitch(VehicleScreen.createArguments(this.context, group, false));
                        break;
                    // VideoOnly and Backup keep the screen open: file rows are dropped so new
                    // files can be added.
                    case VideoOnly:
                        this.removeImported();
                        this.view.setEnabledFlag(
                                this.context.getPrefs().getString(10, 3318, ""), true);
                        break;
                    case Backup:
                        this.removeImported();
                        break;
                    default:
                        break;
                }
            }
        }

        this.context.taskRunner.threadsByName.put("importWorker", null);

        this.importWorker = null;
        this.importTask = null;

        if (!this.paused)
            this.callbacks.persistState();
        if (!this.paused)
            this.callbacks.refreshView();
    }

    @Override
    public final void onFileLoaded(FileSource source, CacheSource result) {
        FileCopier copier;
        boolean connected;
        DownloadedFile wrapper;

        copier = this.context.getNoopLogger();
        connected = source.isLoaded();
        wrapper = null;

        // Only non-folder LocalFile results become rows; whether the source is loaded at that
        // moment is passed into the wrapper.
        if (!result.isFolder() && result instanceof LocalFile) {
            wrapper = new DownloadedFile(copier, ((LocalFile) result).file, false, connected);
        }
        if (wrapper != null)
            this.addItem(wrapper);
    }

    /**
     * Once an import task exists, failed downloads are no longer added as rows.
     */
    @Override
    public final void onError(Downloadable source) {
        if (this.importTask == null)
            this.addItem(source);
    }

    /**
     * False only for Rcz and RaceChronov1; all other formats also need view changes before the
     * start action is enabled.
     */
    public static boolean isGeneric(ImportFormat format) {
        boolean ok;

        switch (format) {
            case Rcz:
            case RaceChronov1:
                ok = false;
                break;
            default:
                ok = true;
                break;
        }

        return ok;
    }

    @Override
    public final void onStateChangedWithView(EditorPage state, Enum prevState) {
        // Kept so resume can make its reflective call on this page.
        this.editorPage = state;
    }

    @Override
    public final void onStateChanged(Enum state) {
        this.view.close();
    }

    /**
     * Marks the format ready and starts an import left pending by an early RCZ file; startImport
     * refreshes the view itself, so the refresh here is only needed otherwise.
     */
    @Override
    public final void onEnterState(Enum state) {
        this.formatReady = true;

        if (this.formatChangePending) {
            this.formatChangePending = false;
            this.startImport();
        } else if (!this.paused)
            this.callbacks.refreshView();
    }

    /**
     * The unchecked cast to T lets a checked throwable leave without being declared; the method
     * always throws, and its return type only lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
