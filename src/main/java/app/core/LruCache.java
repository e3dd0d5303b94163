package app.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of at most maxSize units (by default one per entry, or what sizeOf gives), that drops
 * its least recently used entries when it grows beyond that and tells onEntryRemoved of each.
 */
public class LruCache<K, V> {
    private final LinkedHashMap<K, V> map = new LinkedHashMap<>(16, 0.75f, true);
    private final int maxSize;
    private int size;

    public LruCache(int maxSize) {
        this.maxSize = maxSize;
    }

    public final synchronized V get(K key) {
        return map.get(key);
    }

    public final synchronized V put(K key, V value) {
        V previous = map.put(key, value);
        size += sizeOf(value);
        if (previous != null) {
            size -= sizeOf(previous);
        }
        trim();
        return previous;
    }

    public final synchronized V remove(K key) {
        V previous = map.remove(key);
        if (previous != null) {
            size -= sizeOf(previous);
        }
        return previous;
    }

    public final synchronized int size() {
        return size;
    }

    /** Drops every entry, telling onEntryRemoved of each (the map panes clear their tile and label caches). */
    public final synchronized void evictAll() {
        Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<K, V> eldest = it.next();
            it.remove();
            size -= sizeOf(eldest.getValue());
            onEntryRemoved(eldest.getKey(), eldest.getValue());
        }
    }

    private void trim() {
        Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
        while (size > maxSize && it.hasNext()) {
            Map.Entry<K, V> eldest = it.next();
            it.remove();
            size -= sizeOf(eldest.getValue());
            onEntryRemoved(eldest.getKey(), eldest.getValue());
        }
    }

    /** The size of one value in the cache's units. */
    public int sizeOf(Object value) {
        return 1;
    }

    /** Called for each entry dropped to keep the cache within its size. */
    public void onEntryRemoved(Object key, Object value) {
    }
}
