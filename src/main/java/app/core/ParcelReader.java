package app.core;

/**
 * The statistics of one session fragment, keyed by statistic code (1 start timestamp, 2 time
 * length, 3 distance, ...), as the fragment's store reports them for its position device. Empty
 * until the store has been read.
 */
public final class ParcelReader {
    public final ValueCache values;

    public ParcelReader() {
        this.values = new ValueCache();
    }

    /**
     * A device id of Integer.MAX_VALUE, or a store without statistics for it, gives empty
     * statistics.
     */
    public ParcelReader(CacheEntry entry, int deviceId) {
        this();
        if (deviceId != Integer.MAX_VALUE) {
            RecordBuffer record = entry.fetchRoute(deviceId);
            if (record != null) {
                this.values.load(record);
            }
        }
    }
}
