package app.core;

import java.util.List;

/**
 * The part of a recording session (type 0) that keeps the session's observers up to date: they
 * refresh when a load or new entries come in, and are told the session stopped when it is
 * detached.
 */
public final class SessionHandler implements SessionComponent {
    private final RecordingSession owner;

    public SessionHandler(final RecordingSession owner) {
        this.owner = owner;
    }

    @Override
    public final int getType() {
        return 0;
    }

    @Override
    public final void load() {
        owner.observers.forEachLive(new RefreshDispatch(owner));
    }

    @Override
    public final void onDetach() {
        owner.observers.forEachLive(new StopDispatch(owner));
    }

    @Override
    public final boolean isLoading() {
        // Nothing is published, so no answer is awaited.
        return false;
    }

    @Override
    public final void reset() {
        // Nothing is held between loads.
    }

    @Override
    public final void onMessages(final int filter, final List<SortableEntry> entries) {
        if (!entries.isEmpty())
            owner.observers.forEachLive(new RefreshDispatch(owner));
    }
}
