package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Records that the native engine hands back for a session, each with its index and time
 * (filled through JniApiA.e and JniApiA.f).
 */
public final class ItemList2 {
    public final List<SortableEntry> items = new ArrayList<>();
}
