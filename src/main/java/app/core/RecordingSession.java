/*
 * Keeps one recording as a set of track sessions: finished ones, open ones loaded by
 * prepareSession, and the current one. It answers aggregate statistics by summing or picking
 * values from each track's stats. The constructor puts the handler, lap state and tile loader into
 * a component list, which load and onDetach walk. It also links scanner, selector and the
 * session's track-id listeners, so selection changes reach the lap state and the loader. The first
 * requestUpdate marks the session started and notifies observers. Before that point, save also
 * writes the finished tracks and the session to disk.
 */
package app.core;

import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RecordingSession implements TrackStatistics, CountedTracker.Listener {
    /**
     * Counts live instances: it is raised in each constructor and lowered in finalize, so it only
     * drops when the collector finalizes an instance.
     */
    private static int instanceCount = 0;
    /**
     * getStartTime, getMaxSpeed and getAltitude read the first element; getLastTrack falls back to
     * the last element when there is no current track.
     */
    public final List<TrackSession> finishedTracks;
    public final BaseClient client;
    public final Session3 session;
    /**
     * Set by the first requestUpdate and never cleared here; save writes to disk only while false.
     * True while the session's data is being loaded: SignInRequestManager clears it when the load
     * has gone out (its callers' other names: loaded, loading).
     */
    public boolean started;
    public IndicatorOutput output;
    /**
     * The first requestUpdate calls onStart on each live entry.
     */
    public final WeakList<Observer> observers = new WeakList<>();
    /**
     * prepareSession stores newly loaded tracks here under their loaded session index. It reads
     * this map by info.fragmentId when the session id is empty.
     */
    public final SparseArray<TrackSession> trackByIndex;
    private final TileLoader loader;
    final List<SessionComponent> components;
    public final TrapLineSelector selector;
    public final SetupScanner scanner;
    /**
     * Tracks loaded by prepareSession, in load order. Each new one takes an index one below the
     * last one's, starting at -1.
     */
    final List<TrackSession> openTracks;
    public final LapState state;
    final EntryCache<Integer, CacheEntry> cache;
    /**
     * The track being recorded, or null. Every aggregate adds it after the finished tracks.
     */
    public TrackSession current;
    private final SessionHandler handler;
    /** Screens showing this session; told when its data was loaded, saved or changed. */
    public final WeakList<SessionCallback> callbacks = new WeakList<>();

    /**
     * Builds the parts in a fixed order, wires the listeners, sets the initial track selection and
     * only then registers itself on the session.
     */
    public RecordingSession(BaseClient baseClient, Session3 session) {
        instanceCount++;
        this.client = baseClient;
        this.session = session;
        this.finishedTracks = new ArrayList();
        this.openTracks = new ArrayList();
        this.trackByIndex = new SparseArray<>();
        this.cache = new EntryCache<>(3);
        this.components = new ArrayList();
        this.handler = new SessionHandler(this);
        // Components go in as handler, lap state, loader; load and onDetach call them in that same
        // order.
        this.components.add(this.handler);
        this.state = new LapState(this);
        this.components.add(this.state);
        this.loader = new TileLoader(this);
        this.components.add(this.loader);
        this.scanner = new SetupScanner(this.client, this);
        this.scanner.listeners.add(this.loader);
        // The selector needs the scanner in its constructor, so the scanner has to be built first.
        this.selector = new TrapLineSelector(baseClient, this.scanner);
        this.selector.listeners.add(this.state);
        this.selector.listeners.add(this.loader);
        // From here on, track-id changes on the session reach the selector, and through it the lap
        // state and the loader.
        this.session.trackIdListeners.add(this.selector);
        // this sentinel id means the selection is read from trackId.json in the session directory
        if (this.session.resolveTrackId() == 9223372036854775806L) {
            this.selector.setSelection(baseClient.createResult().readFromFile(new File(this.session.directory, "trackId.json"), TrackSelection.class));
        } else {
            // Any other id value becomes a selection of that id directly.
            this.selector.setSelection(TrackSelection.ofId(this.session.resolveTrackId()));
        }
        this.session.recording = this;
    }

    @Override // java.lang.Object
    protected void finalize() throws Throwable {
        super.finalize();
        instanceCount--;
    }

    /**
     * Builds a new list in the order open, finished, current. The NaN flag decides whether tracks
     * whose distance is NaN are kept, but it does not apply to the current track, which is added
     * whenever it is asked for and non-null. Example: (true, true, false, false), with finished
     * distances 1.5 and NaN and a current track present, gives [finished 1.5, current].
     */
    public final List<TrackSession> getTracks(boolean includeCurrent, boolean includeFinished, boolean includeOpen, boolean includeNaNDistance) {
        List<TrackSession> tracks = new ArrayList<>();
        if (includeOpen) {
            for (TrackSession openTrack : this.openTracks) {
                if (includeNaNDistance || !Double.isNaN(openTrack.getDistance())) {
                    tracks.add(openTrack);
                }
            }
        }
        if (includeFinished) {
            for (TrackSession finishedTrack : this.finishedTracks) {
                if (includeNaNDistance || !Double.isNaN(finishedTrack.getDistance())) {
                    tracks.add(finishedTrack);
                }
            }
        }
        if (includeCurrent && this.current != null) {
            tracks.add(this.current);
        }
        return tracks;
    }

    public final TrackSession getTrackByIndex(int index) {
        return this.trackByIndex.get(index, null);
    }

    /**
     * The current track comes first, then the last finished one, then null. Open tracks are never
     * returned.
     */
    public final TrackSession getLastTrack() {
        if (this.current != null) {
            return this.current;
        }
        if (this.finishedTracks.size() > 0) {
            return this.finishedTracks.get(this.finishedTracks.size() - 1);
        }
        return null;
    }

    /**
     * Gathers video records from every track, including tracks with NaN distance. When no record
     * names fileName, it adds a new one for that file. The result is sorted by session index, then
     * by start time. With no tracks at all the list stays empty, even for a non-null fileName.
     */
    public final List<ProgramItem> getRecordsForFile(String fileName) {
        List<ProgramItem> records = new ArrayList<>();
        List<TrackSession> tracks = getTracks(true, true, true, true);
        boolean matched = false;
        if (tracks.size() != 0) {
            for (TrackSession track : tracks) {
                for (ProgramItem record : track.session.videos) {
                    boolean isTarget = record.filename != null && record.filename.equals(fileName);
                    // A linked record is kept even when its name differs; a record that is neither
                    // linked nor named fileName is dropped.
                    if (!record.isLinked && !isTarget) {
                        continue;
                    }
                    if (isTarget) {
                        matched = true;
                    }
                    records.add(record);
                }
            }
            // no track knows the file yet: add a record for it on the latest track
            if (!matched && fileName != null) {
                // The last of getTracks is the current track when present, else the last finished
                // one, else the last open one.
                Session2 latest = tracks.get(tracks.size() - 1).session;
                MessageEvent fake = new MessageEvent();
                fake.filename = fileName;
                records.add(new ProgramItem(latest, fake, false));
            }
            Collections.sort(records, new Comparator() {
                @Override // java.util.Comparator
                public final int compare(Object obj, Object obj2) {
                    ProgramItem record1 = (ProgramItem) obj;
                    ProgramItem record2 = (ProgramItem) obj2;
                    // Example: (index 0, start 200), (index -1, start 500) and (index 0, start
                    // 100) sort to (-1, 500), (0, 100), (0, 200).
                    if (record1.session.index == record2.session.index) {
                        return Long.compare(record1.startTimestamp, record2.startTimestamp);
                    }
                    return record1.session.index - record2.session.index;
                }
            });
        }
        return records;
    }

    /**
     * Finds or loads the open track for info's session id and fragment, then writes that track's
     * session index into info.maxFragment. If loading fails, maxFragment stays Integer.MAX_VALUE.
     */
    public final void prepareSession(File sessionsRoot, SessionInfo info) {
        File sessionDir;
        info.maxFragment = Integer.MAX_VALUE;
        TrackSession track = null;
        // A non-empty session id must match both the label and the index of an open track. An
        // empty session id is looked up by fragment id in trackByIndex.
        if (!info.sessionId.isEmpty()) {
            Iterator<TrackSession> it = this.openTracks.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                TrackSession candidate = it.next();
                if (candidate.label.equals(info.sessionId) && candidate.index == info.fragmentId) {
                    track = candidate;
                    break;
                }
            }
        } else {
            track = this.trackByIndex.get(info.fragmentId, null);
        }
        if (track == null) {
            // New tracks count downward: with no open tracks the index is -1, and after an open
            // track with index -3 the next one gets -4.
            int nextIndex = this.openTracks.size() > 0 ? this.openTracks.get(this.openTracks.size() - 1).session.index - 1 : -1;
            String label = info.sessionId;
            int fragmentId = info.fragmentId;
            File labelDir = new File(sessionsRoot, label);
            // Fragment 0 lives directly in the label's directory; fragment 2, for example, lives
            // in label/resume_2.
            if (fragmentId != 0) {
                sessionDir = new File(labelDir, "resume_" + fragmentId);
            } else {
                sessionDir = labelDir;
            }
            Session2 loaded = Session2.load(this.client.createResult(), sessionDir, nextIndex);
            // A failed load registers nothing and leaves maxFragment at Integer.MAX_VALUE.
            if (loaded == null) {
                return;
            }
            track = new TrackSession(this.client, this, loaded, info.sessionId, info.fragmentId, false);
            this.openTracks.add(track);
            this.trackByIndex.put(loaded.index, track);
            // The track is refreshed only after it has been added to both openTracks and
            // trackByIndex.
            track.refresh();
        }
        info.maxFragment = track.session.index;
    }

    /**
     * Each finished track's session is updated from its source and saved, then the recording's own
     * session. Current and open tracks are not saved here. Pending selector and scanner requests
     * are cancelled and nulled in every case, so a second call finds none to cancel.
     */
    public final void save() {
        if (!this.started) {
            for (TrackSession track : this.finishedTracks) {
                track.session.updateFromSource();
                track.session.save();
            }
            this.session.updateFromSource();
            this.session.save();
        }
        TrapLineSelector trackSelector = this.selector;
        if (trackSelector.loadRequest != null) {
            trackSelector.loadRequest.cancel();
            trackSelector.loadRequest = null;
        }
        SetupScanner setupScanner = this.scanner;
        if (setupScanner.request != null) {
            setupScanner.request.cancel();
            setupScanner.request = null;
        }
    }

    /**
     * Components run in constructor order: handler, lap state, loader.
     */
    public final void load() {
        for (SessionComponent component : this.components) {
            component.load();
        }
    }

    public void onDetach() {
        for (SessionComponent component : this.components) {
            component.onDetach();
        }
    }

    /**
     * Only the first call flips started and fires onStart. Every call then passes all its
     * arguments, together with this session, to the client's settings sync.
     */
    public final void requestUpdate(int triggerType, boolean onlyFirst, boolean run, boolean load, List<Update> groups) {
        if (!this.started) {
            this.started = true;
            this.observers.forEachLive(new WeakList.RefConsumer() {
                @Override // app.core.WeakList.RefConsumer
                public final void accept(Object item) {
                    ((Observer) item).onStart();
                }
            });
        }
        this.client.components.syncSettings(this, triggerType, onlyFirst, run, load, groups);
    }

    /**
     * Has the current track's owner cancel requests for the current track with the changed items.
     * Without a current track it does nothing.
     */
    @Override
    public final void onChanged(Signal items) {
        if (this.current != null) {
            this.current.owner.components.cancelRequest(this.current, items);
        }
    }

    /**
     * Reads stats long 1 of the first finished track, or of the current track when none has
     * finished. It returns Long.MAX_VALUE when there are neither; open tracks are ignored.
     */
    @Override
    public final long getStartTime() {
        TrackSession candidate = null;
        if (this.finishedTracks.size() > 0) {
            candidate = this.finishedTracks.get(0);
        } else if (this.current != null) {
            candidate = this.current;
        }
        return candidate != null ? candidate.stats.values.getLongAt(1) : Long.MAX_VALUE;
    }

    /**
     * Adds the last track's session start time to its stats double 2 converted by
     * UnitTable.encodeLong, with NaN taken as 0. No track, or a start of Long.MAX_VALUE, gives
     * Long.MAX_VALUE.
     */
    @Override
    public final long getLatestTimestamp() {
        TrackSession latest = getLastTrack();
        if (latest == null) {
            return Long.MAX_VALUE;
        }
        Session2 latestSession = latest.session;
        double totalTime = latest.stats.values.getDouble(2);
        if (Double.isNaN(totalTime)) {
            totalTime = 0.0d;
        }
        if (latestSession.startTimestamp == Long.MAX_VALUE || Double.isNaN(totalTime)) {
            return Long.MAX_VALUE;
        }
        return latestSession.startTimestamp + UnitTable.encodeLong(totalTime);
    }

    /**
     * Sums stats double 2 over the finished tracks and the current track, counting NaN as 0, so no
     * tracks gives 0.0. Example: finished 3.0 and NaN plus current 1.5 give 4.5.
     */
    @Override
    public final double getDistance() {
        double distance = 0.0d;
        for (TrackSession track : this.finishedTracks) {
            double sessionDistance = track.stats.values.getDouble(2);
            if (Double.isNaN(sessionDistance)) {
                sessionDistance = 0.0d;
            }
            distance += sessionDistance;
        }
        if (this.current != null) {
            double openDistance = this.current.stats.values.getDouble(2);
            if (Double.isNaN(openDistance)) {
                openDistance = 0.0d;
            }
            distance += openDistance;
        }
        return distance;
    }

    /**
     * Same summing as getDistance, but over stats double 3.
     */
    @Override
    public final double getAverageSpeed() {
        double distance = 0.0d;
        for (TrackSession track : this.finishedTracks) {
            double sessionDistance = track.stats.values.getDouble(3);
            if (Double.isNaN(sessionDistance)) {
                sessionDistance = 0.0d;
            }
            distance += sessionDistance;
        }
        if (this.current != null) {
            double openDistance = this.current.stats.values.getDouble(3);
            if (Double.isNaN(openDistance)) {
                openDistance = 0.0d;
            }
            distance += openDistance;
        }
        return distance;
    }

    /**
     * For each finished track and the current one, adds sumCompleteBytes plus stats long 4, with
     * Long.MAX_VALUE counted as 0. Example: a finished track with 10 and 500 and a current track
     * with 0 and Long.MAX_VALUE give 510.
     */
    @Override
    public final long getElapsedTime() {
        long time = 0;
        for (TrackSession track : this.finishedTracks) {
            long trackBytes = track.sumCompleteBytes();
            long sessionTime = track.stats.values.getLongAt(4);
            if (sessionTime == Long.MAX_VALUE) {
                sessionTime = 0;
            }
            time += trackBytes + sessionTime;
        }
        if (this.current != null) {
            long openBytes = this.current.sumCompleteBytes();
            long openTime = this.current.stats.values.getLongAt(4);
            if (openTime == Long.MAX_VALUE) {
                openTime = 0;
            }
            time += openBytes + openTime;
        }
        return time;
    }

    /**
     * Totals over the finished tracks and the current track only; open tracks are left out.
     */
    public final long sumCompleteBytes() {
        long bytes = 0;
        for (TrackSession track : this.finishedTracks) {
            bytes += track.sumCompleteBytes();
        }
        if (this.current != null) {
            return bytes + this.current.sumCompleteBytes();
        }
        return bytes;
    }

    /**
     * Counts over the same tracks as sumCompleteBytes.
     */
    public final int countComplete() {
        int count = 0;
        for (TrackSession track : this.finishedTracks) {
            count += track.countComplete();
        }
        if (this.current != null) {
            return count + this.current.countComplete();
        }
        return count;
    }

    /**
     * Picks the track the same way as getStartTime and reads stats double 5. It returns NaN when
     * there is no track.
     */
    @Override
    public final double getMaxSpeed() {
        TrackSession first = null;
        if (this.finishedTracks.size() > 0) {
            first = this.finishedTracks.get(0);
        } else if (this.current != null) {
            first = this.current;
        }
        return first != null ? first.stats.values.getDouble(5) : Double.NaN;
    }

    /**
     * Same track choice as getMaxSpeed, reading stats double 6.
     */
    @Override
    public final double getAltitude() {
        TrackSession first = null;
        if (this.finishedTracks.size() > 0) {
            first = this.finishedTracks.get(0);
        } else if (this.current != null) {
            first = this.current;
        }
        return first != null ? first.stats.values.getDouble(6) : Double.NaN;
    }

    @Override
    public final Session getLocation() {
        return this.state.series;
    }

    /** The track being recorded now, or null (the trap-line scanner and the live toolbar read it). */
    public final TrackSession getCurrentTrack() {
        return this.current;
    }

    /** The current track's position (stats value 7), NaN without one. */
    public final double getLatitude() {
        return this.current != null ? this.current.stats.values.getDouble(7) : Double.NaN;
    }

    /** The current track's position (stats value 8), NaN without one. */
    public final double getLongitude() {
        return this.current != null ? this.current.stats.values.getDouble(8) : Double.NaN;
    }

    /**
     * onStart fires once from requestUpdate; onStop and onTrimMemory (the data changed: the
     * implementers' refresh, ExportFactory's name, whose refresh is its screen's) are delivered
     * through StopDispatch and RefreshDispatch.
     */
    /**
     * A screen showing the session: onLoadComplete when its data was loaded, onPausing when its
     * figures were saved during recording, refreshNow when it is to be shown again at once.
     */
    public interface SessionCallback {
        void onLoadComplete();

        void onPausing();

        void refreshNow();
    }

    public interface Observer {
        void onStart();

        void onStop();

        void onTrimMemory();
    }
    /** Tells each screen showing the session that its data was loaded. */
    public static final class LoadedTask implements WeakList.RefConsumer<SessionCallback> {
        private final RecordingSession owner;

        public LoadedTask(RecordingSession owner) {
            this.owner = owner;
        }

        @Override
        public final void accept(SessionCallback callback) {
            callback.onLoadComplete();
        }
    }

    /** Tells each screen showing the session that its figures were saved during recording. */
    public static final class SavedTask implements WeakList.RefConsumer<SessionCallback> {
        private final RecordingSession owner;

        public SavedTask(RecordingSession owner) {
            this.owner = owner;
        }

        @Override
        public final void accept(SessionCallback callback) {
            callback.onPausing();
        }
    }
}
