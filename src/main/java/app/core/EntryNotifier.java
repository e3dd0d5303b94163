/*
 * Holds one download entry and, when handed a listener object, casts it to the sign-in listener
 * type and calls its entry callback with that entry.
 */
package app.core;

/**
 * Consumer that passes an entry to a listener.
 */
public final class EntryNotifier<T> implements WeakList.RefConsumer<T> {
    private SignInStateManager owner;
    private DownloadTask entry;

    public EntryNotifier(SignInStateManager owner, DownloadTask entry) {
        this.owner = owner;
        this.entry = entry;
    }
    
    @Override
    public final void accept(T obj) {
        ((SignInStateManager.Listener) obj).onEntry(entry);
    }
}
