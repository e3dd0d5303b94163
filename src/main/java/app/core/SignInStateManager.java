/*
 * Keeps a list of download entries, stores it as JSON in the primary storage directory, and holds
 * a wake lock while any entry has status 2. Subclasses supply start and handleEntry, and listeners
 * are kept in a weak list. addEntry and save write the store after changes. The lock only changes
 * when updateWakeLock runs.
 */
package app.core;

public abstract class SignInStateManager {

    protected final AppContext component;
    
    public final WeakList<Listener> listeners;   
    public EntryStore state;
    
    /**
     * Tracks whether the lock is held, so acquire and release are each called only when the state
     * changes, never twice in a row.
     */
    private boolean wakeLockHeld;
    private final WakeLock wakeLock;
    
    public SignInStateManager(AppContext component) {  
        this.component = component;
        this.listeners = new WeakList<Listener>();       
        this.state = new EntryStore(1);
        this.wakeLock = component.createNamedFileWriter(SignInStateManager.class.getSimpleName());
    }

    protected final AppContext getComponent() {
        return component;
    }
    
    public void resetState() {
        state = new EntryStore(1);
    }
    
    public void loadState() {
        state = EntryStore.load(component.findPrimaryStorageDir().getJsonDir(), component.getFileHelper().createResult(), 1);
    }
    
    public final void addEntry(String magnet, String danmaku, String name, boolean ignore) {
        DownloadTask existing = state.entriesByKey.get(magnet);
        // An entry is added only when its magnet key is new or the existing entry has status 4.
        // Before adding, every status-4 entry is removed. The loop runs backwards so that removals
        // do not shift indexes it has not yet visited.
        if (existing == null || existing.status == 4) {
            for (int i = state.entries.size() - 1; i >= 0; i--) {
                DownloadTask e = state.entries.get(i);
                if (e.status == 4) {
                    state.removeEntry(e);
                }
            }
            DownloadTask entry = DownloadTask.create(1, magnet, danmaku, name, ignore);
            state.add(entry);
            state.save(component.findPrimaryStorageDir().getJsonDir(), component.getFileHelper().createResult());
        }
    }
    
    protected final void save() {
        state.save(component.findPrimaryStorageDir().getJsonDir(), component.getFileHelper().createResult());
    }
    
    public abstract void start();
    
    public abstract void handleEntry(DownloadTask signIn);
    
    public final boolean hasPendingEntries() {
        for (int i = 0, size = this.state.entries.size(); i < size; i++) {
            DownloadTask e = this.state.entries.get(i);
            if (e.status == 2) {
                return true;
            }         
        }
        return false;
    }
    
    protected final void updateWakeLock() {
        final boolean pending = hasPendingEntries();
        if (wakeLockHeld != pending) {
            wakeLockHeld = pending;
            if (wakeLockHeld) {
                wakeLock.acquire();
            } else {
                wakeLock.release();
            }
        }
    }
    
    public interface Listener {
        void onEntry(DownloadTask e);
        void onChanged();
    }
}
