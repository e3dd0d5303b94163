package app.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that keeps at most capacity entries and drops the least recently used one when a put goes
 * over that number.
 */
public final class EntryCache<K, V> extends LinkedHashMap<K, V> {
    private int capacity;

    public EntryCache(final int capacity) {
        super(16, 0.75f, true);
        this.capacity = capacity;
    }

    public final void setCapacity(final int capacity) {
        this.capacity = capacity;
    }

    @Override
    protected final boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
        return size() > capacity;
    }
}
