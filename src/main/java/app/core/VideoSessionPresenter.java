/*
 * Presents a recording session's videos as a flat list of group rows and file rows, and keeps that
 * list in step with local storage, connected cameras and a download service. resume registers
 * listeners and starts a one-second PollTask. Once permissions are settled, loadGroups fetches
 * missing cache keys, links local files to session records and calls refreshItems. refreshItems
 * rebuilds sourceItems and then expands every group whose index is in openedGroups, a set that
 * saveState and restoreState carry across recreation. pause and destroy cancel outstanding
 * requests, and pause also deregisters listeners; adapter receives every insert, remove and
 * load-state notice.
 */
package app.core;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Serves as the list data source and as listener for lap state, the download service, permission
 * results and the navigator's choice dialog, all with this one instance registered in resume and
 * removed in pause.
 */
public final class VideoSessionPresenter extends EditorPage implements FileListSource, LapState.Listener, ServiceControllerBase.StateListener, PermissionRequest.PermissionCallback, HomeNavigator.Callback {
    public final AppContext app;
    final HomeNavigator view;
    final Callback adapter;
    private final NameComparator nameComparator = new NameComparator();
    private final OrderComparator orderComparator = new OrderComparator();
    /**
     * Top-level rows in build order; their positions, not positions in items, are the numbers
     * stored in openedGroups.
     */
    final List<QueryBuilder> sourceItems = new ArrayList<>();
    /**
     * Visible rows: each source row followed directly by its children when expanded; every
     * position passed to adapter indexes this list.
     */
    final List<QueryBuilder> items = new ArrayList<>();
    /**
     * Indices into sourceItems; restoreState defaults it to {0}, so the combined group built first
     * by buildSourceItems starts open.
     */
    Set<Integer> openedGroups = new HashSet<>();

    final AbstractThumbnailCache repository;
    /**
     * Weak references let updateHolders reach rows still on screen without keeping discarded rows
     * alive; cleared entries are pruned in createViewHolder.
     */
    private List<WeakReference<FileRow>> holders = new ArrayList<>();
    final TaskExecutor scheduler;
    final PollTask pollRunnable = new PollTask();
    /**
     * Last seen file count per camera account name; PollTask compares against it to detect
     * camera-side changes.
     */
    HashMap<String, Integer> sourceVersions = new HashMap<>();
    private CancelHandle2 fetchTask;
    private CancelHandle2 metadataRequest;
    private boolean permissionsRequested;
    List<FileStore> groups;
    boolean multipleGroups;
    final Prefs sessionPrefs;

    boolean camerasCreated;
    boolean loaded;
    boolean refreshing;
    RecordingSession session;
    CancelHandle2 syncRequest;
    String downloadStorageId;
    boolean isExample;
    boolean shouldDownloadExamples;
    /**
     * System.nanoTime of the last resume or interaction; PollTask starts a background sync once
     * 120 seconds pass without either.
     */
    long lastSyncNanos;
    boolean downloadingVideos;
    boolean busy;
    boolean syncInProgress;
    boolean cancelRequested;
    CancelHandle2 fileRequest;

    @Override
    public final int getItemCount() { return items.size(); }

    @Override
    public final int getItemViewType(int position) { return items.get(position).kind; }

    @Override
    public final ThumbnailItem createViewHolder(int position, ThumbnailItem.ItemCallback listener) {
        FileRow holder = new FileRow(this, items.get(position), listener);
        // Walks backwards so removing entry i does not shift entries not yet visited.
        for (int i = holders.size() - 1; i >= 0; i--) {
            if (holders.get(i).get() == null) {
                holders.remove(i);
            }
        }
        holders.add(new WeakReference<>(holder));
        return holder;
    }

    public VideoSessionPresenter(AppContext app, HomeNavigator view, Callback callback) {
        this.app = app;
        this.view = view;
        adapter = callback;

        repository = app.getAnalyticsTracker();
        scheduler = app.getFileHelper().createTask();
        sessionPrefs = app.createNamedStore("uiprefs_session_video");
    }

    @Override
    public final void resume() {
        // Restarting the idle clock here keeps a sync from firing right after returning to the
        // page.
        lastSyncNanos = System.nanoTime();

        if (session != null) {
            session.state.listeners.add(this);
        }
        app.getBillingClient().listeners.add(this);

        app.getTimerProvider().callbacks.add(this);

        // Removing first ensures repeated resume calls leave exactly one poll loop scheduled.
        scheduler.removeCallbacks(pollRunnable);
        scheduler.postDelayed(pollRunnable, 1000);

        // The first resume only asks for permissions and reports load state; loading waits for
        // onResolved. While a request is still outstanding nothing loads, and later resumes load
        // directly.
        if (!permissionsRequested) {
            permissionsRequested = true;
            app.getTimerProvider().requestAll(view, PermissionRequest.Permission.IosPhotos, PermissionRequest.Permission.AndroidWriteExternalStorage);
            adapter.onLoadStateChanged();
        }
        else if (app.getTimerProvider().requested) {
            adapter.onLoadStateChanged();

        }
        else {
            loadGroups();
        }
    }

    @Override
    public final void pause() {
        if (fetchTask != null) {
            fetchTask.cancel();
            fetchTask = null;
        }

        if (metadataRequest != null) {
            metadataRequest.cancel();
            metadataRequest = null;
        }

        if (fileRequest != null) {
            fileRequest.cancel();
            fileRequest = null;
            // refreshing tracks fileRequest, so it is cleared only together with it; left set it
            // would keep isSyncBlocked true.
            refreshing = false;
        }

        // Leaving the page with cameras created starts closing any pending camera sessions in the
        // background.
        if (view.canSave() && camerasCreated) {
            startExampleSync();
        }

        scheduler.removeCallbacks(pollRunnable);

        app.getBillingClient().listeners.remove(this);
        if (session != null) {
            session.state.listeners.remove(this);
        }

        app.getTimerProvider().callbacks.remove(this);
    }

    @Override
    public final void destroy() {
        if (syncRequest != null) {
            syncRequest.cancel();
            syncRequest = null;
        }
    }

    @Override
    public final boolean restoreState(KeyValueStore args, KeyValueStore state) {
        // Returns false without arguments or when the session path cannot be opened, leaving the
        // presenter unusable.
        if (args != null) {
            String sessionPath = args.getString("sessionPath");

            session = app.getFileHelper().helper.openSession(sessionPath);
            if (session == null) {
                return false;
            }

            // camerasCreated is persisted by saveState, so the forwarded event is sent once for a
            // session without output, not on every recreation.
            camerasCreated = state != null && state.getBoolean("createdCameraProviders", false);
            if (!camerasCreated && (session.output == null)) {
                camerasCreated = true;
                app.getLogSessionManager().forwardEvent(null);
            }
            permissionsRequested = state != null && state.getBoolean("permissionsRequested", false);

            groups = app.listStorageDirs();
            // A camera that keeps its own videos (reached over the network) is a storage too.
            for (ApiSession camera : app.getLogSessionManager().getSessions()) {
                if (camera.isConnected()) {
                    groups.add(new StorageLocation(camera));
                }
            }
            // Counts storages that support cancel; multipleGroups is true only for two or more,
            // e.g. three storages with two supporting it gives true.
            int count = 0;
            for (FileStore group : groups) {
                if (group.supportsCancel()) {
                    count += 1;
                }
            }
            multipleGroups = count > 1;

            for (FileStore group : groups) {
            }

            // Restored indices replace the set wholesale; without saved state only the first
            // source row opens.
            if (state != null && state.containsKey("openedGroups")) {
                List<Integer> expanded = state.getIntList("openedGroups");
                openedGroups.clear();
                openedGroups.addAll(expanded);
            }
            else {
                List<Integer> expanded = Collections.singletonList(0);
                openedGroups.clear();
                openedGroups.addAll(expanded);
            }

            isExample = args.getBoolean("isExample", false);
            // Examples are queued only on a fresh start (no saved state), so a recreated page
            // never enqueues them again.
            shouldDownloadExamples = (state == null) && args.getBoolean("startDownloadingExampleVideos", false);

            // Preferred download target; when null, downloadExampleVideos falls back to the first
            // storage's id.
            downloadStorageId = sessionPrefs.getString("downloadStorageId", null);

            return true;
        }

        return false;
    }

    @Override
    public final KeyValueStore saveState() {
        KeyValueStore state = app.createEmptyBundleHolder();
        state.putIntList("openedGroups", openedGroups);
        state.putBoolean("createdCameraProviders", camerasCreated);
        state.putBoolean("permissionsRequested", permissionsRequested);
        return state;
    }

    @Override
    public final void handleResult(KeyValueStore results, int requestCode) {
        // Request codes 10 and 11 both rebuild the list on success; a missing "success" entry
        // counts as failure and changes nothing.
        switch (requestCode) {
            case 10: {
                if (results.getBoolean("success", false)) {
                    refreshItems();
                }
                break;
            }
            case 11: {
                if (results.getBoolean("success", false)) {
                    refreshItems();
                }
                break;
            }
        }
    }

    @Override
    public final void onInteraction() {
        lastSyncNanos = System.nanoTime();
    }

    /**
     * Builds the arguments that restoreState reads back; updateDownloadingState reuses it for the
     * download notice with startDownload false.
     */
    public static KeyValueStore createArgs(AppContext app, boolean isExample, String sessionPath, boolean startDownload) {
        KeyValueStore args = app.createEmptyBundleHolder();
        args.putBoolean("isExample", isExample);
        args.putString("sessionPath", sessionPath);
        args.putBoolean("startDownloadingExampleVideos", startDownload);
        return args;
    }

    /**
     * Returns true after showing a confirm dialog, with this presenter as its callback, while
     * downloads run, camera sessions are pending or the page is busy; false means the caller may
     * proceed.
     */
    public final boolean promptDownloadIfNeeded() {
        if (downloadingVideos || app.getLogSessionManager().anyPending() || busy) {
            view.askChoice(app.getPrefs().getString(10, 636, ""), app.getPrefs().getString(10, 637, ""), this);
            return true;
        }
        return false;
    }

    /**
     * Returns true when a sync is already running or was just started, false when no camera
     * session is pending. The completion clears syncInProgress and closes the view if run2 asked
     * to cancel meanwhile.
     */
    final boolean startExampleSync() {
        if (syncInProgress) {
            return true;
        }
        if (!app.getLogSessionManager().anyPending()) {
            return false;
        }
        syncInProgress = true;

        // Cancels the previous subscription before replacing it, so only one completion callback
        // stays attached.
        if (syncRequest != null) {
            syncRequest.cancel();
            syncRequest = null;
        }
        syncRequest = app.getLogSessionManager().closeSessionsAsync(0).subscribe(new Task.ResultCallback() {
            @Override
            public final void onResult(Object result, Exception error) {
                syncInProgress = false;
                if (cancelRequested) {
                    view.close();
                }
            }
        });

        return true;
    }

    @Override
    public final void onResolved() {
        loadGroups();
    }

    /**
     * The first call runs MissingKeysTask over the keys of all storages on the repository
     * dispatcher and marks loaded on completion; later calls skip that fetch. Both paths then
     * optionally queue example downloads, link local files and rebuild the rows.
     */
    private void loadGroups() {
        if (!loaded) {
            adapter.onLoadStateChanged();

            List<String> startUris = AbstractThumbnailCache.collectKeys(groups);
            Task request = new Task<>(repository.dispatcher);
            request.action = new AbstractThumbnailCache.MissingKeysTask(repository, startUris);
            fetchTask = request.subscribe(new Task.ResultCallback() {
                @Override
                public final void onResult(Object groups, Exception error) {
                    loaded = true;

                    // Examples are queued only with write-storage permission; without it
                    // shouldDownloadExamples stays set, so a later call can still queue them.
                    if (shouldDownloadExamples && app.getTimerProvider().isGranted(PermissionRequest.Permission.AndroidWriteExternalStorage)) {
                        downloadExampleVideos();
                    }
                    onDisconnectedFiles(null, collectSelectedFiles());
                    refreshItems();
                }
            });
        }
        else {
            if (shouldDownloadExamples && app.getTimerProvider().isGranted(PermissionRequest.Permission.AndroidWriteExternalStorage)) {
                downloadExampleVideos();
            }
            onDisconnectedFiles(null, collectSelectedFiles());
            refreshItems();
        }
    }

    /**
     * Index 0 is always the combined group (isGroup true, no folder), followed by one row per
     * storage in groups order; every row is built with kind 2.
     */
    private List<QueryBuilder> buildSourceItems() {
        List<QueryBuilder> groupItemList = new ArrayList<>();

        QueryBuilder item = new QueryBuilder(2);
        item.isGroup = true;
        item.folder = null;
        groupItemList.add(item);

        for (FileStore group : groups) {
            item = new QueryBuilder(2);
            item.isGroup = false;
            item.folder = group;
            groupItemList.add(item);
        }

        return groupItemList;
    }

    /**
     * Records the group as opened, builds its children and, when the group is visible, inserts
     * them right after it in items.
     */
    final void expandGroup(final QueryBuilder parentGroup, final boolean notifyAdapter) {
        int groupIndex = sourceItems.indexOf(parentGroup);
        if (groupIndex >= 0) {
            openedGroups.add(groupIndex);
        }

        // Keyed by filename, so linked records with the same filename in several track sessions
        // collapse to the last one seen.
        AbstractMap<String, ProgramItem> calendarRefs = new HashMap<>();
        List<TrackSession> trackSessions = session.getTracks(true, true, false, true);
        for (TrackSession trackSession : trackSessions) {
            for (ProgramItem record : trackSession.session.videos) {
                if (record.isLinked) {
                    calendarRefs.put(record.filename, record);
                }
            }
        }

        List<QueryBuilder> nestedItems = new ArrayList<>();
        // The combined group gets one child per linked record: example sessions point at a remote
        // URL, others at a file by name. Children are ordered by channel and then by timestamp.
        if (parentGroup.isGroup) {
            for (ProgramItem calendarRef : calendarRefs.values()) {
                if (isExample) {
                    String exampleUrl = RemoteApi.exampleVideoUrl(calendarRef.filename, adapter.useInternalStorage());
                    QueryBuilder item = new QueryBuilder(0);
                    item.parent = new WeakReference<>(parentGroup);
                    item.record = calendarRef;
                    item.file = new RemoteFileEntry(exampleUrl, exampleUrl, null, calendarRef.filename);
                    nestedItems.add(item);
                }
                else {
                    QueryBuilder item = new QueryBuilder(0);
                    item.parent = new WeakReference<>(parentGroup);
                    item.record = calendarRef;
                    item.file = new DrawableFactory(calendarRef.filename);
                    nestedItems.add(item);
                }
            }

            Collections.sort(nestedItems, orderComparator);
        }
        else if (parentGroup.folder != null) {
            List<CacheSource> files = AbstractThumbnailCache.listEntries(parentGroup.folder);
            for (CacheSource file : files) {
                ProgramItem calendarRef = calendarRefs.get(file.getName());

                QueryBuilder item = new QueryBuilder(0);
                item.parent = new WeakReference<>(parentGroup);
                item.file = file;
                item.record = calendarRef;
                item.folder = parentGroup.folder;
                nestedItems.add(item);
            }

            Collections.sort(nestedItems, nameComparator);
        }

        // An empty group still shows one row, a kind 1 placeholder.
        if (nestedItems.size() == 0) {
            nestedItems.add(new QueryBuilder(1));
        }

        // A group absent from items is recorded as opened but gets no rows and keeps its expanded
        // flag unchanged.
        int insertPosition = items.indexOf(parentGroup);
        if (insertPosition < 0) {
            return;
        }

        parentGroup.expanded = true;
        parentGroup.children = nestedItems;

        insertPosition = items.indexOf(parentGroup);
        if (insertPosition >= 0) {
            items.addAll(insertPosition + 1, nestedItems);
        }

        // refreshItems passes false because it reports the whole data set as changed afterwards.
        if (notifyAdapter) {
            adapter.onItemsInserted(insertPosition + 1, nestedItems.size());
        }
    }

    /**
     * Discards every row and builds new row objects, so references to old rows go stale; expansion
     * survives only through the indices in openedGroups.
     */
    void refreshItems() {
        items.clear();
        sourceItems.clear();

        sourceItems.addAll(buildSourceItems());

        for (int i = 0; i < sourceItems.size(); i++) {
            QueryBuilder item = sourceItems.get(i);
            items.add(item);

            if (openedGroups.contains(i)) {
                expandGroup(item, false);
            }
        }

        adapter.onDataSetChanged();
        adapter.onLoadStateChanged();
    }

    /**
     * With removeParent false the row stays, its task is cleared and it is reported as changed.
     * Otherwise the row leaves its group and is queued for deletion, or, as the group's last
     * child, is replaced in place by a placeholder reported as changed. Rows are never removed
     * from items here.
     */
    private void removeFromGroup(QueryBuilder item, boolean removeParent, Collection<Integer> itemIndices, Collection<Integer> groupIndices) {
        QueryBuilder group = (item.parent != null) ? item.parent.get() : null;

        int itemIndex = items.indexOf(item);
        if (itemIndex < 0 || group == null) {
            return;
        }

        List<QueryBuilder> groupItems = group.children;
        if (!removeParent) {
            item.setTask(null);
            groupIndices.add(itemIndex);
        }
        else if (groupItems.size() > 1) {
            groupItems.remove(item);
            itemIndices.add(itemIndex);
        }
        else {
            groupItems.clear();

            QueryBuilder e = new QueryBuilder(1);
            groupItems.add(e);
            items.set(itemIndex, e);
            groupIndices.add(itemIndex);
        }
    }

    /**
     * Only file rows (kind 0) are handled. A row is removed when withVideoItem equals its group's
     * isGroup: deleting the file drops storage rows, deleting the video record drops
     * combined-group rows. Rows for the same record in other groups follow the same rule.
     */
    final void removeItem(QueryBuilder item, boolean withVideoItem) {
        if (item.kind != 0) {
            return;
        }

        QueryBuilder group = (item.parent != null) ? item.parent.get() : null;

        // TreeSets keep indices unique and ascending, which the removal loop below relies on.
        Set<Integer> itemIndices = new TreeSet<>();
        Set<Integer> groupIndices = new TreeSet<>();
        removeFromGroup(item, withVideoItem == group.isGroup, itemIndices, groupIndices);

        ProgramItem calendarRef = item.record;
        if (withVideoItem) {
            item.record = null;
        }

        if (calendarRef != null) {
            for (QueryBuilder sourceItem : sourceItems) {
                if (group == sourceItem) {
                    continue;
                }

                List<QueryBuilder> children = sourceItem.childrenFor(calendarRef);
                for (QueryBuilder child : children) {
                    if (withVideoItem) {
                        child.record = null;
                    }

                    removeFromGroup(child, withVideoItem == sourceItem.isGroup, itemIndices, groupIndices);
                }
            }
        }

        // Each earlier removal shifts later rows up by one: indices {3, 5} remove position 3 and
        // then position 4.
        int offset = 0;
        for (int index : itemIndices) {
            items.remove(index - offset);
            offset += 1;
        }

        adapter.onItemsRemoved(itemIndices, groupIndices);
    }

    /**
     * Runs one delete at a time through metadataRequest, replacing any earlier request before
     * subscribing continuation.
     */
    final void deleteFile(CacheSource file, Task.ResultCallback<Boolean> continuation) {
        if (metadataRequest != null) {
            metadataRequest.cancel();
            metadataRequest = null;
        }

        Task request = new Task<>(repository.dispatcher);
        request.action = new DeleteSourcesTask(repository, file);
        metadataRequest = request.subscribe(continuation);
    }

    /**
     * Collects the entries of every storage that supports cancel, in groups order; restoreState
     * gives groups its value, so this runs after it.
     */
    final List<CacheSource> collectSelectedFiles() {
        List<CacheSource> files = new ArrayList<>();
        for (FileStore group : groups) {
            if (group.supportsCancel()) {
                files.addAll(AbstractThumbnailCache.listEntries(group));
            }
        }
        return files;
    }

    @Override
    public final void onDisconnected() {
        // For each non-group row with a download task, a known positive length that differs from
        // the record's target size is written to the session's record of that filename and saved.
        // The row is redrawn either way.
        for (int i = 0; i < items.size(); i++) {
            QueryBuilder item = items.get(i);
            if (item.kind != 2 && item.taskId != null) {
                DownloadTask task = app.getBillingClient().findTask(item.taskId);
                if (task != null) {
                    if (item.record != null && task.length != Long.MAX_VALUE && task.length > 0 && task.length != item.record.targetFileSize) {
                        Session2 timeline = item.record.session;
                        String filename = item.record.filename;
                        long length = task.length;
                        ProgramItem stored = timeline.videosByName.get(filename);
                        if (stored != null && stored.targetFileSize != length) {
                            stored.targetFileSize = length;
                            timeline.dirty = true;
                        }
                        item.record.session.save();
                    }

                    updateHolders(item);
                }
            }
        }
    }

    @Override
    public final void onEvent(DownloadTask task) {
        // Detaches the finished task from every non-group row that holds it and redraws those
        // rows.
        for (int i = 0; i < items.size(); i++) {
            QueryBuilder item = items.get(i);
            if (item.kind != 2 && task.equals(item.transfer)) {
                item.setTask(null);
                updateHolders(item);
            }
        }
    }

    @Override
    public final void onChanged() {
        adapter.onDataSetChanged();
    }

    /**
     * Clears the flag first so examples are queued at most once. For an example session, each
     * record's video not already found in local storage is queued to the preferred or first
     * storage, then the service is started.
     */
    void downloadExampleVideos() {
        shouldDownloadExamples = false;
        if (isExample) {
            List<FileStore> exampleSources = app.listStorageDirs();

            List<TrackSession> trackSessions = session.getTracks(true, true, true, true);
            for (TrackSession trackSession : trackSessions) {
                for (ProgramItem calendarRef : trackSession.session.videos) {
                    CacheSource localFile = AbstractThumbnailCache.findFile(exampleSources, calendarRef.filename);
                    if (localFile != null) {
                        continue;
                    }

                    String exampleUrl = RemoteApi.exampleVideoUrl(calendarRef.filename, adapter.useInternalStorage());
                    RemoteFileEntry taskFile = new RemoteFileEntry(exampleUrl, null, null, calendarRef.filename);
                    app.getBillingClient().enqueue(taskFile, calendarRef.filename, (downloadStorageId != null) ? downloadStorageId : groups.get(0).getId());
                }
            }
            app.getBillingClient().start();
        }
    }

    /**
     * With a null source this links local files; otherwise it links files reported by that camera.
     * Chapter continuations, records of other cameras and unlinked records are skipped.
     */
    void onDisconnectedFiles(ApiSession source, List<CacheSource> localFiles) {
        if (session == null || localFiles == null) {
            return;
        }

        List<TrackSession> trackSessions = session.getTracks(true, true, false, true);
        for (TrackSession trackSession : trackSessions) {
            // Iterating over a copy keeps the loop valid if addVideoFiles changes the session's
            // list.
            for (ProgramItem calendarRef : new ArrayList<>(trackSession.session.videos)) {
                if (calendarRef.previousChapterFilename != null) {
                    continue;
                }

                if (source != null && (calendarRef.cameraUid == null || !calendarRef.cameraUid.equals(source.getAccountName()))) {
                    continue;
                }

                if (!calendarRef.isLinked) {
                    continue;
                }

                List<String> filenames;
                if (source == null && ByteUtils.LocalFiles.resolve(calendarRef.filename, true)) {
                    filenames = ByteUtils.LocalFiles.fallback(null, calendarRef.filename, localFiles);
                }
                else if (source != null) {
                    filenames = source.listChildIds(calendarRef.cameraFolder, calendarRef.filename, localFiles);
                }
                else {
                    filenames = null;
                }

                if (filenames != null) {
                    trackSession.session.addVideoFiles(calendarRef, filenames);
                }
            }

            // Saved once per track session, after all its records were handled.
            trackSession.session.save();
        }
    }

    /**
     * True only when write-storage permission is granted and the page is not yet loaded, is
     * refreshing, is finishing a sync before closing, or has a permission request outstanding.
     * Without that permission the result is always false.
     */
    public final boolean isSyncBlocked() {
        return ((!loaded || refreshing || (syncInProgress && cancelRequested) || app.getTimerProvider().requested)
                && (app.getTimerProvider().isGranted(PermissionRequest.Permission.AndroidWriteExternalStorage))
        );
    }

    /**
     * Notifies each live row currently bound to item so it redraws.
     */
    final void updateHolders(QueryBuilder item) {
        for (WeakReference<FileRow> holder : holders) {
            FileRow viewHolder = holder.get();
            if (viewHolder != null && viewHolder.state == item && viewHolder.listener != null) {
                viewHolder.listener.onLoadStateChanged();
            }
        }
    }

    // Shows or hides the ongoing "downloading videos" notice when the download service starts or stops.
    static void updateDownloadingState(VideoSessionPresenter presenter) {
        // Acts only when the service's running state changes, so the notice is started or
        // cancelled once per transition.
        boolean running = presenter.app.getBillingClient().isRunning();
        if (presenter.downloadingVideos != running) {
            presenter.downloadingVideos = running;
            if (presenter.downloadingVideos) {
                KeyValueStore args = createArgs(presenter.app, presenter.isExample, presenter.session.session.directory, false);
                presenter.app.getAppState().execute(presenter.view, args, TaskHandler.TaskType.DownloadingVideos);
            }
            else {
                presenter.app.getAppState().cancel(TaskHandler.TaskType.DownloadingVideos);
            }
        }
    }

    /**
     * Runs when the user confirms cancelling: stops all downloads, then closes at once if nothing
     * is pending, or lets the sync completion close the view because cancelRequested is now set.
     */
    @Override
    public final void run2() {
        cancelRequested = true;
        app.getBillingClient().cancelAll();
        updateDownloadingState(this);
        if (!startExampleSync()) {
            view.close();
        }
    }

    /**
     * Orders storage rows by file name with String.compareTo.
     */
    static final class NameComparator implements Comparator {
        @Override
        public final int compare(Object o1, Object o2) {
            QueryBuilder f1 = (QueryBuilder) o1;
            QueryBuilder f2 = (QueryBuilder) o2;

            String n1 = (f1.file != null) ? f1.file.getName() : null;
            String n2 = (f2.file != null) ? f2.file.getName() : null;
            return n1.compareTo(n2);
        }
    }

    /**
     * Runs once a second and reposts itself at the end; pause removes it, which ends the loop.
     */
    final class PollTask implements Runnable {
        @Override
        public final void run() {
            updateDownloadingState(VideoSessionPresenter.this);

            for (ApiSession source : app.getLogSessionManager().getSessions()) {
                String sourceUri = source.getAccountName();
                int count = source.getCount();

                Integer lastCount = sourceVersions.get(sourceUri);
                // A camera with no stored count compares against 0, so one first seen with zero
                // files is not treated as changed.
                boolean sourceChanged = (((lastCount != null) ? lastCount : 0) != count);
                if (sourceChanged) {
                    sourceVersions.put(sourceUri, count);
                }

                if (sourceChanged) {
                    for (QueryBuilder item : items) {
                        ApiSession itemSource = item.getApiSession(app, session);
                        if (itemSource == source) {
                            updateHolders(item);
                        }
                    }
                }
            }

            // busy covers running syncs, pending camera sessions and downloads; load state is
            // reported only when it flips.
            boolean newIsBusy = (syncInProgress || app.getLogSessionManager().anyPending() || downloadingVideos);
            if (busy != newIsBusy) {
                busy = newIsBusy;
                adapter.onLoadStateChanged();
            }

            boolean newIsSyncing = app.getLogSessionManager().anyPending();
            // After 120 seconds (120_000_000_000 ns) without interaction, with cameras created and
            // no download running, the clock resets and a sync starts if sessions are pending.
            if (!downloadingVideos && camerasCreated && lastSyncNanos + 120_000_000_000L < System.nanoTime()) {
                lastSyncNanos = System.nanoTime();
                if (newIsSyncing) {
                    startExampleSync();
                }
            }
            // The view stays marked dirty while downloads run or camera sessions are pending.
            view.setDirty(downloadingVideos || newIsSyncing);

            scheduler.postDelayed(pollRunnable, 1000);
        }
    }

    /**
     * Receives list changes and load-state notices, and chooses the storage used for example URLs.
     */
    public interface Callback {
        void onItemsInserted(int start, int count);
        void onLoadStateChanged();
        void onDataSetChanged();
        void onItemRangeChanged(int start, int count);
        void onItemsRemoved(Collection<Integer> itemPositions, Collection<Integer> groupPositions);
        boolean useInternalStorage();
    }

    /**
     * Orders by channel id ascending, then by video timestamp. If either timestamp is
     * Long.MAX_VALUE it compares names instead, with a missing name first. For example, channels 1
     * and 2 put channel 1 first; on equal channels, timestamps 500 and 300 put the 300 row first.
     */
    static final class OrderComparator implements Comparator {
        @Override
        public final int compare(Object o1, Object o2) {
            QueryBuilder f1 = (QueryBuilder) o1;
            QueryBuilder f2 = (QueryBuilder) o2;

            if (f1.record.videoChannelId != f2.record.videoChannelId) {
                return f1.record.videoChannelId - f2.record.videoChannelId;
            }

            long x1 = f1.record.session.getVideoTimestamp(f1.record.filename);
            long x2 = f2.record.session.getVideoTimestamp(f2.record.filename);

            if (x1 != Long.MAX_VALUE && x2 != Long.MAX_VALUE) {
                return ((x1 < x2) ? -1 : (x1 == x2) ? 0 : 1);
            }
            else {
                String n1 = (f1.file != null) ? f1.file.getName() : null;
                String n2 = (f2.file != null) ? f2.file.getName() : null;
                return (n1 != null && n2 != null) ? n1.compareTo(n2) : ((n1 == null && n2 == null) ? 0 : (n1 == null ? -1 : 1));
            }
        }
    }

    /**
     * Applies a source-id-to-file mapping: each matched row's record is renamed to the mapped file
     * name and saved. An error or a null result counts as an empty mapping.
     */
    static final class MappedFilesCallback implements Task.ResultCallback {
        private VideoSessionPresenter presenter;
        private QueryBuilder selectedItem;

        MappedFilesCallback(VideoSessionPresenter presenter, QueryBuilder selectedItem) {
            this.presenter = presenter;
            this.selectedItem = selectedItem;
        }

        @Override
        public final void onResult(Object mapping, Exception error) {
            HashMap<String, File> mappedFusions = (error == null && mapping != null) ? (HashMap<String, File>) mapping : new HashMap<String, File>();
            // Cleared whatever the outcome, so isSyncBlocked stops reporting a refresh.
            presenter.refreshing = false;

            for (QueryBuilder item : presenter.items) {
                String key = item.getSourceId();
                if (key != null) {
                    File mappedFile = mappedFusions.get(key);
                    if (mappedFile != null) {
                        item.record.session.renameVideo(item.record, item.record.cameraFolder, mappedFile.getName());
                        item.record.session.save();
                    }
                }
            }

            // Any rename rebuilds the rows; otherwise only load state is reported.
            if (mappedFusions.size() > 0) {
                presenter.refreshItems();
            }
            else {
                presenter.adapter.onLoadStateChanged();
            }

            // A flag message is shown when the selected row got no mapped file.
            if (mappedFusions.get(selectedItem.getSourceId()) == null) {
                presenter.view.setFlag(presenter.app.getPrefs().getString(10, 643, ""), true);
            }
        }
    }

    /**
     * When the camera returns a frame, its unresolved records (needing resolving with no filename
     * or an "unresolved_" prefix) are renamed from the matching cached file, each track session is
     * saved, the camera's files are linked and the rows are rebuilt. A null frame changes nothing.
     */
    static final class CameraFilesCallback implements Task.ResultCallback {
        private VideoSessionPresenter presenter;
        private ApiSession source;

        CameraFilesCallback(VideoSessionPresenter presenter, ApiSession source) {
            this.presenter = presenter;
            this.source = source;
        }

        @Override
        public final void onResult(Object client, Exception error) {
            FrameData frame = (FrameData) client;
            if (frame != null) {
                List<TrackSession> trackSessions = presenter.session.getTracks(true, true, false, true);
                for (TrackSession trackSession : trackSessions) {
                    for (ProgramItem item : trackSession.session.videos) {
                        boolean needsRenaming = (item.needsResolving && (item.filename == null || item.filename.startsWith("unresolved_")));
                        if (!needsRenaming) {
                            continue;
                        }

                        if (!frame.cameraUid.equals(item.cameraUid)) {
                            continue;
                        }

                        // Matching uses both the camera and the system start timestamps of the
                        // record.
                        CachedFile cachedFile = ByteUtils.CameraFiles.resolve(null, frame, item.cameraStartTimestamp, item.systemStartTimestamp);
                        if (cachedFile != null) {
                            trackSession.session.renameVideo(item, cachedFile.digest, cachedFile.name);
                        }
                    }

                    trackSession.session.save();
                }

                presenter.onDisconnectedFiles(source, new ArrayList<>(frame.files));

                presenter.refreshItems();
            }
        }
    }

    /**
     * Rebuilds the rows unless the result was NothingToClose, then chains to the source's metadata
     * list. Without a source it chains to an already completed task holding null.
     */
    static final class MetadataListContinuation implements Task.Continuation {
        private VideoSessionPresenter presenter;
        private ApiSession source;

        MetadataListContinuation(VideoSessionPresenter presenter, ApiSession source) {
            this.presenter = presenter;
            this.source = source;
        }

        @Override
        public final Object apply(Object client) {
            ApiSession.OpResult result = (ApiSession.OpResult) client;

            if (result != ApiSession.OpResult.NothingToClose) {
                presenter.refreshItems();
            }

            if (source != null) {
                return source.getMetadataList();
            }
            else {
                // Already completed request with an empty result.
                Task finished = new Task<>(presenter.app.getLogSessionManager().executor);
                finished.result = null;
                finished.completed = true;
                return finished;
            }
        }
    }

    /**
     * Rebuilds the rows whenever the request ends, whether it succeeded or failed.
     */
    static final class RefreshCallback implements Task.ResultCallback {
        private VideoSessionPresenter presenter;

        RefreshCallback(VideoSessionPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public final void onResult(Object client, Exception error) {
            presenter.refreshItems();
        }
    }
}
