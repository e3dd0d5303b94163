package app.core;

import java.util.List;

/**
 * Finds a storage location by the id that settings and export items keep.
 */
public final class StorageResolver {
    private StorageResolver() {
    }

    /**
     * The location with the given id; when none has it (or the id is null), the first location,
     * which is the primary one; null only for an empty list.
     */
    public static <T extends FileStore> T resolve(String id, List<T> stores) {
        if (stores == null || stores.isEmpty()) {
            return null;
        }
        if (id != null) {
            for (T store : stores) {
                if (id.equals(store.getId())) {
                    return store;
                }
            }
        }
        return stores.get(0);
    }
}
