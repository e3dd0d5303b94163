package app.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The download queue of DownloadService: its entries in order, also found by source URL, kept in
 * download_queue.json of the given directory.
 */
public final class EntryStore {
    private static final String FILE_NAME = "download_queue.json";

    public final int version;
    public final List<DownloadTask> entries = new ArrayList<>();
    /** The entries by source URL. */
    public final HashMap<String, DownloadTask> entriesByKey = new HashMap<>();

    public EntryStore(int version) {
        this.version = version;
    }

    /**
     * A missing or unreadable file, or one of another version, gives an empty queue.
     */
    public static EntryStore load(File directory, BaseMapper mapper, int version) {
        EntryStore store = directory != null ? mapper.readFromFile(new File(directory, FILE_NAME), EntryStore.class) : null;
        if (store == null || store.version != version) {
            store = new EntryStore(version);
        }
        return store;
    }

    /** Does nothing without a directory or when it cannot be created. */
    public final void save(File directory, BaseMapper mapper) {
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            return;
        }
        mapper.writeToFile(new File(directory, FILE_NAME), this, EntryStore.class);
    }

    public final void add(DownloadTask entry) {
        entries.add(entry);
        entriesByKey.put(entry.sourceUrl, entry);
    }

    public final void removeEntry(DownloadTask entry) {
        entries.remove(entry);
        if (entriesByKey.get(entry.sourceUrl) == entry) {
            entriesByKey.remove(entry.sourceUrl);
        }
    }

    public static final class EntryStoreReader extends Deserializer {
        public final Object deserialize(ValueReader reader) throws IOException {
            EntryStore store = new EntryStore(reader.getIntOr("version", 0));
            for (DownloadTask entry : reader.getList("entries", DownloadTask.class)) {
                if (entry != null) {
                    store.add(entry);
                }
            }
            return store;
        }
    }

    public static final class EntryStoreWriter extends Serializer {
        public final void serialize(Object obj, ValueWriter writer) throws IOException {
            EntryStore store = (EntryStore) obj;
            writer.beginObject();
            writer.writeIntField("version", store.version);
            writer.beginArray("entries");
            for (DownloadTask entry : store.entries) {
                writer.writeValue(entry, DownloadTask.class);
            }
            writer.endArray();
            writer.endObject();
        }
    }
}
