package app.core;

public final class RecordStore {
    /**
     * Buckets keyed by the int at offset 0 of each record. Entries are created on demand and never
     * removed here.
     */
    private final SparseObjectArray<ValueCache> buckets = new SparseObjectArray<>();

    /**
     * Empties each bucket but keeps it mapped. gc runs whenever the garbage flag is set, before
     * size or values are read.
     */
    public final synchronized void clear() {
        for (int i = 0; ; ++i) {
            if (buckets.garbage) {
                buckets.gc();
            }
            if (i >= buckets.size) {
                return;
            }
            if (buckets.garbage) {
                buckets.gc();
            }
            ((ValueCache) buckets.values[i]).clear();
        }
    }

    public final synchronized ValueCache getBucket(int id) {
        ValueCache cache = buckets.get(id, null);
        return cache;
    }

    public final synchronized ValueCache getOrCreateBucket(int id) {
        ValueCache cache = buckets.get(id, null);
        if (cache == null) {
            cache = new ValueCache();
            buckets.put(id, cache);
        }
        return cache;
    }

    public final synchronized void add(RecordBuffer rp) {
        int bucketId = rp.byteBuffer.getInt(0);
        ValueCache cache = buckets.get(bucketId, null);
        if (cache == null) {
            cache = new ValueCache();
            buckets.put(bucketId, cache);
        }
        cache.load(rp);
    }

}
