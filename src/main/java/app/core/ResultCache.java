package app.core;

import java.util.ArrayList;

public class ResultCache {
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

   private static Record buildFromRecord(final Edge edge, final DeviceChannel channel) {
      Record record = null;

      if (edge != null) {
         final CacheEntry entry = (edge.owner != null ? edge.owner.owner : null).getStore();

         if (entry != null) {
            final TrackSession session = edge.owner != null ? edge.owner.owner : null;
            final int index = session.summary.resolveId(channel.deviceSelector);
            record = entry.getRecord(RangeKeys.build(index, channel.subDeviceId, 20),
                RangeKeys.build(index, channel.subDeviceId, channel.channelId),
                edge.next.offsetX, edge.offsetX, null);
         }
      }

      return record;
   }

   private static Record buildFromSpec(final Lap lap, final DeviceChannel channel) {
      if (lap.usesSplits) {
         final var results = new ArrayList<Record>();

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
      final double start = !lap.usesSplits && lap.start != null ? lap.start.offsetX : Double.NaN;
      final double end = lap.end != null
          ? (!lap.usesSplits && lap.end != null ? lap.end.offsetX : Double.NaN)
          : lap.owner.getDistance();

      return entry.getRecord(
          RangeKeys.build(index, channel.subDeviceId, 20),
          RangeKeys.build(index, channel.subDeviceId, channel.channelId),
          start,
          end,
          null);
   }

   private static Record buildFromSource(final TrackSession session, final DeviceChannel channel) {
      final CacheEntry entry = session.getStore();

      if (entry == null) {
         return null;
      }

      final int index = session.summary.resolveId(channel.deviceSelector);
      return entry.getRecord(
          RangeKeys.build(index, channel.subDeviceId, 20),
          RangeKeys.build(index, channel.subDeviceId, channel.channelId),
          Double.NaN, Double.NaN, null);
   }

   public ResultCache(final BaseClient host) {
      super();
      ++instanceCount;
      this.store = new Scheduler(host, true, tag, true);
      this.reset();
   }

   private Task<Record> entryFor(final long key, final AbstractTask<Record> task) {
      final LruEntryStore lru = this.lruCache;
      var entry = (Task) lru.get(key);

      if (entry == null) {
         entry = new Task<Record>(this.store);
         entry.task = task;
         lru.put(key, entry);
      }

      return entry;
   }

   public final synchronized void close() {
      this.store.close();
      if (this.lruCache != null) {
         this.lruCache.evictAll();
      }
   }

   public final synchronized Record getResultForSource(final TrackSession session,
       final DeviceChannel channel)
   {
      return session == null ? (Record) null : buildFromSource(session, channel);
   }

   public final synchronized Record getResultForSpec(final Lap lap,
       final DeviceChannel channel)
   {
      return lap == null ? (Record) null : buildFromSpec(lap, channel);
   }

   public final synchronized Task<Record> getOrLoadSource(final long key,
       final TrackSession session, final DeviceChannel channel)
   {
      if (session == null) {
         final Task<Record> task = new Task<Record>(this.store);
         task.result = null;
         task.done = true;
         return task;
      } else {
         return this.entryFor(key, new AbstractTask<Record>() {
            @Override
            public final void execute() {
               final Record result = ResultCache.buildFromSource(session, channel);
               if (callback != null) {
                  callback.onComplete(result, null);
                  callback = null;
               }
            }
         });
      }
   }

   public final synchronized Task<Record> getOrLoadSpec(final long key,
       final Lap spec, final DeviceChannel channel)
   {
      if (spec == null) {
         final Task<Record> task = new Task<Record>(this.store);
         task.result = null;
         task.done = true;
         return task;
      } else {
         return this.entryFor(key, new AbstractTask<Record>() {
            @Override
            public final void execute() {
               final Record result = ResultCache.buildFromSpec(spec, channel);
               if (callback != null) {
                  callback.onComplete(result, null);
                  callback = null;
               }
            }
         });
      }
   }

   public final synchronized void reset() {
      if (this.lruCache != null) {
         this.lruCache.evictAll();
      }

      this.lruCache = new LruEntryStore();
   }

   final class LruEntryStore extends LruCache {
      @Override
      public final void onEvict(final Object key, final Object value) {
         ((Task) value).close();
      }

      LruEntryStore() {
         super(1000);
      }
   }
}
