/*
 * Implements ResultApi over a Scheduler whose worker queue does the session work and whose
 * mainThread queue applies results to sessions and components. executors is not set by the
 * constructor and every method uses it, so it must be assigned first. syncSettings, cancelRequest
 * and the poller post to the worker directly, while uploadMedia and requestItems return a Task
 * holding the work as an AbstractTask. applyResult is the shared path that captures values on the
 * worker and posts them to the main thread. getStatus starts a PendingResultPoller that reposts
 * itself every 50 ms until release removes it, and all three synchronize on the manager.
 */
package app.core;

import java.util.Collections;
import java.util.List;

// runs session work on the worker thread and posts the results to the main thread
public class SignInRequestManager implements ResultApi {
    public final BaseClient settings;
    /**
     * Null until assigned from outside; every method here dereferences it.
     */
    public Scheduler executors;

    public SignInRequestManager(BaseClient clientSettings) {
        this.settings = clientSettings;
    }

    @Override
    public final void syncSettings(final RecordingSession feed, final int mode, final boolean startAfresh, final boolean setPidFilter, final boolean onlyActiveSessions, final List<Update> inputList) {
        // collects the sessions to update on the worker thread
        final List<TrackSession> trackSessions = feed.getTracks(startAfresh, setPidFilter, onlyActiveSessions, true);
        executors.worker.post(new Runnable() {
            @Override
            public void run() {
                for(TrackSession trackSession : trackSessions) {
                    final CacheEntry entry = trackSession.getStore();
                    // Tracks without a store are skipped entirely.
                    if(entry == null)
                        continue;
                    entry.setMode(mode);
                    // Each Update is applied with an id that the track's summary resolves from the
                    // update's header.
                    if(inputList != null)
                        for (Update input : inputList)
                            entry.configure(trackSession.summary.resolveId(input.header), input);
                    // Forced, so each track posts a fresh reader and channel snapshot to the main
                    // thread even when it has no status list.
                    applyResult(trackSession, entry, true);
                    if(trackSession.store == null)
                        entry.setMode(mode);
                }
                executors.mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // Components whose type equals mode are reset; loading ends true if any
                        // component, reset or not, still reports loading.
                        boolean loading = false;
                        for(SessionComponent sessionComponent : feed.components) {
                            if(sessionComponent.getType() == mode)
                                sessionComponent.reset();
                            loading = sessionComponent.isLoading() || loading;
                        }
                        // started is cleared before LoadedTask goes out, so it is sent once until
                        // something sets started again.
                        if(feed.started && !loading) {
                            feed.started = false;
                            feed.callbacks.forEachLive(new RecordingSession.LoadedTask(feed));
                        }
                    }
                });
            }
        });
    }

    @Override
    public final Task<DataSeries> uploadMedia(final TrackSession trackSession, final String key, final String filePath, final double latitude, final double longitude, final double timestamp, final String context, final double timestamp2, final String location, final double width, final int type, final boolean shouldPersist, final Signal callback) {
        // Runs only when the Task runs its action; a track without a store completes the target
        // with null.
        AbstractTask<DataSeries> action = new AbstractTask<DataSeries>() {
            @Override
            public final void execute() {
                CacheEntry entry = trackSession.getStore();
                if(entry == null) {
                    if(target != null) {
                        target.complete(null, null);
                        // Clearing target ensures the task's result is delivered at most once.
                        target = null;
                    }
                    return;
                }
                // A null callback passes null rather than a built object.
                DataSeries location1 = entry.createSession(key, filePath, latitude, longitude, timestamp, context, timestamp2, location, width, type, shouldPersist, callback != null ? callback.build() : null);
                if(target != null) {
                    target.complete(location1, null);
                    target = null;
                }
            }
        };
        // The Task is made before its action is attached; the action is set just after.
        Task<DataSeries> task = new Task<>(executors);
        task.action = action;
        return task;
    }

    @Override
    public final Task<RecordBuffer> requestItems(final TrackSession trackSession, final String key, final String channel, final Signal callback) {
        AbstractTask<RecordBuffer> action = new AbstractTask<RecordBuffer>() {
            @Override
            public final void execute() {
                CacheEntry entry = trackSession.getStore();
                if(entry == null) {
                    if(target != null) {
                        target.complete(null, null);
                        target = null;
                    }
                    return;
                }
                // Builds a route for the channel with NaN for both coordinates and null for the
                // other arguments.
                RecordBuffer event = entry.buildRoute(null, channel, Double.NaN, Double.NaN, null);
                if(target != null) {
                    target.complete(event, null);
                    target = null;
                }
            }
        };
        Task<RecordBuffer> task = new Task<>(executors);
        task.action = action;
        return task;
    }

    @Override
    public final void cancelRequest(final TrackSession trackSession, final Signal callback) {
        // Runs on the worker so the device change is ordered with other work posted there; a null
        // callback clears it.
        executors.worker.post(new Runnable() {
            @Override
            public void run() {
                CacheEntry cacheEntry = trackSession.getStore();
                if(cacheEntry != null)
                    cacheEntry.setDevice(callback != null ? callback.build() : null);
            }
        });
    }

    // called from worker thread
    final void applyResult(final TrackSession trackSession, final CacheEntry entry, boolean forceUpdate) {
        // Sorting happens here on the worker, before the list is handed to the main thread.
        ItemList2 list = entry.getStatus();
        // sorts the items
        if(list != null)
            Collections.sort(list.items, new SortableEntry.DistanceComparator());
        // Returns without posting when there is no status list and the update is not forced.
        if(list == null && !forceUpdate)
            return;
        // captures the values to apply on the main thread
        final int threshold = trackSession.threshold;
        // The reader and channel snapshot exist only on forced updates; items follow whenever
        // there is a list.
        final ParcelReader readerCopy = forceUpdate ? new ParcelReader(entry, threshold) : null;
        final ChannelMap channelsCopy = forceUpdate ? entry.getSnapshot() : null;
        final List<SortableEntry> itemsCopy = list != null ? list.items : null;
        // applies the values on the main thread
        executors.mainThread.post(new Runnable() {
            @Override
            public void run() {
                if(readerCopy != null) {
                    trackSession.stats = readerCopy;
                    // Reads the first timestamp from the new stats, then the value later compared
                    // against the Long.MAX_VALUE sentinel.
                    trackSession.session.setFirstTimestamp(trackSession.stats.values.getLongAt(1));
                    long endTimestamp = trackSession.stats.values.getLongAt(13);
                    // only set while no end has been recorded
                    if(trackSession.session.startTimestamp == Long.MAX_VALUE)
                        trackSession.session.startTimestamp = endTimestamp;
                }
                if(itemsCopy != null) {
                    RecordingSession recording = trackSession.state;
                    int index = trackSession.session.index;
                    // Every component receives the sorted items together with the session index.
                    for(SessionComponent sessionComponent : recording.components)
                        sessionComponent.onMessages(index, itemsCopy);
                }
                if(channelsCopy != null)
                    trackSession.currentReading = channelsCopy;
                // saves the track and notifies the listeners
                if(readerCopy != null) {
                    // Saving and the SavedTask run only on forced updates, after stats, items and
                    // reading are applied.
                    RecordingSession recording = trackSession.state;
                    // The session's figures are taken from the recording (when one is attached),
                    // then saved, and SavedTask goes out on every forced update.
                    recording.session.updateFromSource();
                    recording.session.save();
                    recording.callbacks.forEachLive(new RecordingSession.SavedTask(recording));
                }
            }
        });
    }

    @Override
    public final Object getStatus(final TrackSession trackSession) {
        // The poller object doubles as the handle that release later takes.
        PendingResultPoller loop = new PendingResultPoller(trackSession);
        // Shares the manager lock with the poller's run and with release.
        synchronized(this) {
            // schedules task to run in 50ms
            executors.worker.postDelayed(loop, 50);
        }
        return loop;
    }

    @Override
    public final void release(Object key) {
        // key must be the object returned by getStatus. Since run reposts itself while holding
        // this lock, a release that follows removes the newly posted run.
        synchronized(this) {
            // unschedules the poller
            executors.worker.removeCallbacks((Runnable)key);
        }
    }

    /**
     * Drains a track's record buffer on the worker, keeps processed records, forces an update
     * about once a second and reposts itself every 50 ms.
     */
    final class PendingResultPoller implements Runnable {
        private SignInRequestManager manager = SignInRequestManager.this;

        private final TrackSession trackSession;
        private final CacheEntry entry;
        private final PackageUtil buffer;
        private final RecordStore records;

        // last time a full update was posted
        private long lastFlush;

        /**
         * The store, buffer and sample table are captured once; a track without a store at this
         * point yields a poller that never reposts.
         */
        public PendingResultPoller(TrackSession trackSession) {
            this.trackSession = trackSession;
            entry = trackSession.getStore();
            buffer = trackSession.buffer;
            records = trackSession.sampleTable;
        }

        @Override
        public void run() {
            synchronized(manager) {
                if(entry != null) {
                    // processes the queued records
                    boolean flush = false;
                    boolean fix = false;
                    // Empties the buffer each run; records that computeRoute turns into null are
                    // dropped.
                    for(RecordBuffer event = buffer.nextRecord(); event != null; event = buffer.nextRecord()) {
                        RecordBuffer processed = entry.computeRoute(event, true);
                        if(processed != null) {
                            records.add(processed);
                            // a fix of the resolved device, its time now in
                            fix |= processed.byteBuffer.getInt(0) == trackSession.threshold;
                        }
                    }
                    long time = System.nanoTime();
                    // Flushes at most about once a second: with lastFlush at T, a run at T+0.6 s
                    // does not flush and one at T+1.2 s does.
                    if(lastFlush + 1000000000L < time) {
                        flush = true;
                        lastFlush = System.nanoTime();
                    }
                    // posts the results to the main thread
                    manager.applyResult(trackSession, entry, flush);
                    // the lap figures follow the fix on the main thread, after the laps that it closed
                    if(fix)
                        manager.executors.mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                trackSession.onRecorded();
                            }
                        });
                    // schedules next run
                    manager.executors.worker.postDelayed(this, 50);
                }
            }
        }
    }
}
