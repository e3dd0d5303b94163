package app.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The list of recorded sessions that the session list and the lap picker show: the sessions found
 * under the session manager's root directory, newest first, optionally only those of one track.
 * Loading reads every session.json on the worker and hands the result to the main thread.
 */
public final class TrackPlayer {
    public final AppContext context;
    private final Listener listener;
    public List<SessionManager.CacheEntry> entries;
    /** Only sessions of this track are listed; Long.MAX_VALUE lists all. */
    public long trackId;
    public boolean paused;
    /** When the list was last loaded (System.nanoTime); Long.MAX_VALUE until the first load. */
    public long expiryTime;
    /** The load in progress, or null. */
    public Runnable activeLoad;

    public TrackPlayer(AppContext context, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.entries = new ArrayList<SessionManager.CacheEntry>();
        this.trackId = Long.MAX_VALUE;
        this.expiryTime = Long.MAX_VALUE;
    }

    /**
     * Loads the list the first time; later it only takes over what the session manager holds now,
     * such as sessions deleted or copied since.
     */
    public final void resume() {
        this.paused = false;
        if (this.expiryTime == Long.MAX_VALUE) {
            reload();
        } else if (this.activeLoad == null) {
            this.entries = this.context.getFileHelper().helper.findEntries(true, this.trackId);
            this.listener.onTrackChanged();
        }
    }

    /**
     * Does nothing while a load is running.
     */
    public final void reload() {
        if (this.activeLoad != null) {
            return;
        }
        final BaseClient client = this.context.getFileHelper();
        final SessionManager manager = client.helper;
        final Scheduler executors = client.components.executors;
        final File root = manager.rootDir;
        manager.loading = true;
        this.activeLoad = new Runnable() {
            @Override
            public void run() {
                final List<Session3> found = new ArrayList<Session3>();
                File[] dirs = root != null ? root.listFiles() : null;
                if (dirs != null) {
                    for (File dir : dirs) {
                        if (dir.isDirectory() && new File(dir, "session.json").isFile()) {
                            found.add(Session3.load(manager.context, dir, false));
                        }
                    }
                }
                executors.mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        apply(manager, found);
                    }
                });
            }
        };
        executors.worker.post(this.activeLoad);
        this.listener.onTrackChanged();
    }

    /**
     * Sessions already known keep their entry; entries of sessions no longer found are dropped,
     * except the one being recorded.
     */
    final void apply(SessionManager manager, List<Session3> found) {
        List<String> directories = new ArrayList<String>();
        for (Session3 info : found) {
            directories.add(info.directory);
            SessionManager.CacheEntry entry = manager.entryByPath.get(info.directory);
            if (entry == null) {
                entry = new SessionManager.CacheEntry(info, true);
                manager.entries.add(entry);
                manager.entryByPath.put(info.directory, entry);
            } else {
                entry.included = true;
            }
        }
        for (int i = manager.entries.size() - 1; i >= 0; i--) {
            SessionManager.CacheEntry entry = manager.entries.get(i);
            if (entry.included && entry != manager.currentEntry && !entry.info.readOnly
                    && !directories.contains(entry.info.directory)) {
                manager.entries.remove(i);
                manager.entryByPath.remove(entry.info.directory);
            }
        }
        manager.loading = false;
        this.entries = manager.findEntries(true, this.trackId);
        this.expiryTime = System.nanoTime();
        this.activeLoad = null;
        this.listener.onTrackChanged();
    }

    public interface Listener {
        void onTrackChanged();
    }
}
