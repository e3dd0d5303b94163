package app.core;

import java.util.List;

/**
 * One part of a recording session that takes part in its update cycle: load publishes what the
 * part contributes, onMessages takes the entries that come back for the part's type, and reset and
 * isLoading let the session tell when every part has caught up.
 */
public interface SessionComponent {
    /** The message type this part handles. */
    int getType();

    void load();

    void onDetach();

    boolean isLoading();

    void reset();

    void onMessages(int filter, List<SortableEntry> entries);
}
