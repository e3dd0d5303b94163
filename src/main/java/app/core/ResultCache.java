/*
 * Produces RecordBuffer results for a whole TrackSession, a Lap, or a single Edge by asking the
 * session's CacheEntry to build a route between two described channels, optionally bounded by
 * distance offsets. Results come directly from the getResultFor methods or as Task objects from
 * the getOrLoad methods. Those tasks are cached by key in an LruEntryStore of up to 1000 entries
 * and run on the Scheduler created in the constructor. Removing a task from that store cancels it,
 * so reset and close cancel cached work. Public methods synchronize on the instance.
 */
package app.core;

import java.util.ArrayList;

public class ResultCache {
   /**
    * Live-instance counter: the constructor increments it and finalize decrements it.
    */
   private static int instanceCount = 0;
   private static final String tag;
   private ResultCache.LruEntryStore lruCache;
   private final Scheduler store;

   static {
      tag = ResultCache.class.getSimpleName();
   }

   @Override
   protected void finalize() throws Throwable {
      super.finalize();
      --instanceCount;
   }

   private static RecordBuffer buildFromRecord(final Edge edge, final DeviceChannel channel) {
      RecordBuffer record = null;

      // Returns null when the edge, its owner, or the session's store is null. The route runs from
      // edge.next's offset to this edge's offset, so edge.next must be non-null.
      if (edge != null) {
         final CacheEntry entry = edge.owner != null ? edge.owner.owner.getStore() : null;

         if (entry != null) {
            final TrackSession session = edge.owner != null ? edge.owner.owner : null;
            final int index = session.summary.resolveId(channel.deviceSelector);
            // The first described channel always uses channel id 20 and the second uses the
            // caller's channel id, both under the device index resolved from deviceSelector.
            record = entry.buildRoute(entry.describe(index, channel.subDeviceId, 20),
                entry.describe(index, channel.subDeviceId, channel.channelId),
                edge.next.offsetX, edge.offsetX, null);
         }
      }

      return record;
   }

   private static RecordBuffer buildFromSpec(final Lap lap, final DeviceChannel channel) {
      // A split lap builds one result per split, plus one for the end edge, and merges them with
      // SessionStore.mergeLapStats; entries can be null when a split's session has no store.
      if (lap.usesSplits) {
         final var results = new ArrayList<RecordBuffer>();

         for (var index = 0; index < lap.splits.size(); index++) {
            results.add(buildFromRecord(lap.splits.get(index), channel));
         }

         if (lap.end != null) {
            results.add(buildFromRecord(lap.end, channel));
         }

         return SessionStore.mergeLapStats(results);
      }

      if (lap.owner.getStore() == null) {
         return null;
      }

      final int index = lap.owner.summary.resolveId(channel.deviceSelector);
      final CacheEntry entry = lap.owner.getStore();
      // Without a start edge the start is NaN. Without an end edge the end falls back to the
      // owner's distance: a start of 100.0, no end and a distance of 5000.0 give the range 100.0
      // to 5000.0.
      final double start = !lap.usesSplits && lap.start != null ? lap.start.offsetX : Double.NaN;
      final double end = lap.end != null
          ? (!lap.usesSplits && lap.end != null ? lap.end.offsetX : Double.NaN)
          : lap.owner.getDistance();

      return entry.buildRoute(
          entry.describe(index, channel.subDeviceId, 20),
          entry.describe(index, channel.subDeviceId, channel.channelId),
          start,
          end,
          null);
   }

   private static RecordBuffer buildFromSource(final TrackSession session, final DeviceChannel channel) {
      final CacheEntry entry = session.getStore();

      if (entry == null) {
         return null;
      }

      final int index = session.summary.resolveId(channel.deviceSelector);
      // Passes NaN for both bounds to cover the whole session.
      return entry.buildRoute(
          entry.describe(index, channel.subDeviceId, 20),
          entry.describe(index, channel.subDeviceId, channel.channelId),
          Double.NaN, Double.NaN, null);
   }

   public ResultCache(final BaseClient host) {
      super();
      ++instanceCount;
      this.store = new Scheduler(host, true, tag, true);
      // reset creates the first LruEntryStore, so entryFor can use lruCache right after
      // construction.
      this.reset();
   }

   /**
    * Returns the cached task when the key is present, so the first action stored under a key wins
    * and later task arguments are dropped; only a miss creates a Task bound to the scheduler.
    */
   private Task<RecordBuffer> entryFor(final long key, final AbstractTask<RecordBuffer> task) {
      final LruEntryStore lru = this.lruCache;
      var entry = lru.get(key);

      if (entry == null) {
         entry = new Task<RecordBuffer>(this.store);
         entry.action = task;
         lru.put(key, entry);
      }

      return entry;
   }

   public final synchronized void close() {
      // Closes the scheduler, then evicts every entry so each cached task is cancelled through
      // entryRemoved.
      this.store.close();
      if (this.lruCache != null) {
         this.lruCache.evictAll();
      }
   }

   public final synchronized RecordBuffer getResultForSource(final TrackSession session,
       final DeviceChannel channel)
   {
      return session == null ? (RecordBuffer) null : buildFromSource(session, channel);
   }

   public final synchronized RecordBuffer getResultForSpec(final Lap lap,
       final DeviceChannel channel)
   {
      return lap == null ? (RecordBuffer) null : buildFromSpec(lap, channel);
   }

   public final synchronized Task<RecordBuffer> getOrLoadSource(final long key,
       final TrackSession session, final DeviceChannel channel)
   {
      // A null session yields a new task already marked completed with a null result, and that
      // task is not cached.
      if (session == null) {
         final Task<RecordBuffer> task = new Task<RecordBuffer>(this.store);
         task.result = null;
         task.completed = true;
         return task;
      } else {
         return this.entryFor(key, new AbstractTask<RecordBuffer>() {
            @Override
            public final void execute() {
               final RecordBuffer result = ResultCache.buildFromSource(session, channel);
               // Completes the target once and then clears it, so a repeated execute does not
               // complete it a second time.
               if (target != null) {
                  target.complete(result, null);
                  target = null;
               }
            }
         });
      }
   }

   public final synchronized Task<RecordBuffer> getOrLoadSpec(final long key,
       final Lap spec, final DeviceChannel channel)
   {
      // Same scheme as getOrLoadSource, but the task runs buildFromSpec, so a split lap merges its
      // per-split results when the task executes.
      if (spec == null) {
         final Task<RecordBuffer> task = new Task<RecordBuffer>(this.store);
         task.result = null;
         task.completed = true;
         return task;
      } else {
         return this.entryFor(key, new AbstractTask<RecordBuffer>() {
            @Override
            public final void execute() {
               final RecordBuffer result = ResultCache.buildFromSpec(spec, channel);
               if (target != null) {
                  target.complete(result, null);
                  target = null;
               }
            }
         });
      }
   }

   public final synchronized void reset() {
      // Evicting first cancels every task in the old store before it is replaced, rather than
      // dropping those tasks silently.
      if (this.lruCache != null) {
         this.lruCache.evictAll();
      }

      this.lruCache = new LruEntryStore();
   }

   final class LruEntryStore extends android.util.LruCache<Long, Task> {
      @Override
      protected final void entryRemoved(final boolean evicted, final Long key, final Task value, final Task newValue) {
         // android.util.LruCache calls this on eviction, explicit removal and replacement, and
         // each such removal cancels the task.
         value.cancel();
      }

      LruEntryStore() {
         // sizeOf is not overridden, so each entry counts as one and the store holds up to 1000
         // tasks.
         super(1000);
      }
   }
}
