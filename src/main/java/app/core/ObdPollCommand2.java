/*
 * Polls a vehicle's OBD data one PID group per cycle and turns each reply into records for a
 * listener and a channel store. initialize picks the group to poll: primary groups are taken in
 * order, and a secondary group is taken on every sixth wrap of the primary list or when the filter
 * accepts no primary group. getLabel builds the command text for the chosen group. advance decodes
 * the reply lines into records. duplicate updates idle and unknown-command counters and either
 * repeats this node or, after enough idle replies, resets and hands over to the next node.
 */
package app.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ObdPollCommand2 extends AtCommand {
   static private final String TAG = ObdPollCommand2.class.getSimpleName();
   /**
    * Counts wraps of the primary list; initialize polls a secondary group when cycleCount % 6 == 5
    * (wraps 5, 11, 17, ...).
    */
   int cycleCount;
   /**
    * Next primary position to scan; it is advanced past each chosen group, so reaching size()
    * marks the end of a pass.
    */
   int primaryIndex;
   /**
    * Next secondary position to scan; it is reset to 0 once it runs past the list.
    */
   int secondaryIndex;
   /**
    * Counts UnknownCommand results since the last Data result; at 5 it turns suppressCounts on.
    */
   private int unknownCommandCount;
   /**
    * Grows by 1 per NoData and by 4 per UnableToConnect, and is cleared by Data; at 20 duplicate
    * resets the poller.
    */
   private int idleCount;
   /**
    * When true, getLabel never appends the expected-response count to a command.
    */
   private boolean suppressCounts;
   final ArrayList<ObdPollCommand2.PidGroup> primaryPids;
   final ArrayList<ObdPollCommand2.PidGroup> secondaryPids;
   private final PidBitmap filter;
   private final ChainableNode.Listener sink;
   private final ChannelStore channelStore;
   private final int channel;
   /**
    * When true, a NoData reply is also counted as Data for silent groups, which keeps idleCount
    * from growing.
    */
   private final boolean keepAlive;
   final FrameSink scheduler;
   /**
    * Group polled in the current cycle; null makes getLabel send "0100".
    */
   private PidGroup currentPid;
   private ResponseParser parser;

   public ObdPollCommand2(BaseClient host, ObdPollCommand2 priorCycle, int channel, int timeoutMs, boolean suppressCounts, boolean keepAlive, PidBitmap filter, ChainableNode.Listener sink) {
      super((String)null, timeoutMs, false);
      this.sink = sink;
      this.channel = channel;
      this.parser = new ResponseParser();
      this.filter = filter;
      this.keepAlive = keepAlive;
      this.suppressCounts = suppressCounts;
      this.primaryPids = new ArrayList();
      this.secondaryPids = new ArrayList();
      this.scheduler = host.getSettings().getFrameSink();
      DeviceInfo2.describeFields(this.scheduler);
      this.channelStore = DeviceInfo2.getRawField(this.scheduler);
      // Copied groups start with successCount and cycle at zero, and their sensors are resolved
      // again against this command's frame sink. Indices and counters are not carried over.
      if(priorCycle != null) {
         Iterator iterator = priorCycle.primaryPids.iterator();

         while(iterator.hasNext()) {
            ObdPollCommand2.PidGroup group = (ObdPollCommand2.PidGroup)iterator.next();
            this.primaryPids.add(new ObdPollCommand2.PidGroup(this.scheduler, group));
         }

         iterator = priorCycle.secondaryPids.iterator();

         while(iterator.hasNext()) {
            ObdPollCommand2.PidGroup group = (ObdPollCommand2.PidGroup)iterator.next();
            this.secondaryPids.add(new ObdPollCommand2.PidGroup(this.scheduler, group));
         }
      }

   }

   @Override
   public final void initialize() {
      super.initialize();

      found: {
         PidGroup pid;
         // an accepted primary PID remains at or after primaryIndex
         boolean hasPending = false;
         // True when any primary group at all passes the filter, even one before primaryIndex.
         boolean hasAccepted = false;

         for(int i = 0; i < this.primaryPids.size(); ++i) {
            pid = this.primaryPids.get(i);
            if(this.filter.accepts(pid.getPid(), pid.isSilent())) {
               if(i >= this.primaryIndex) {
                  hasPending = true;
                  hasAccepted = true;
                  break;
               }

               hasAccepted = true;
            }
         }

         // once every six cycles, or when no primary PID is accepted, poll a secondary PID
         if(!hasPending) {
            ++this.cycleCount;
            this.primaryIndex = 0;
            // A secondary group is also used when no primary group is accepted, so a list made
            // only of rejected primaries still polls secondaries.
            if(this.cycleCount % 6 == 5 || !hasAccepted) {
               pid = null;
               if(this.secondaryIndex >= this.secondaryPids.size()) {
                  this.secondaryIndex = 0;
               }

               // The search runs from secondaryIndex to the end without wrapping. If nothing after
               // it is accepted, this cycle falls back to the primaries, and the index wraps on
               // the next secondary turn.
               while(this.secondaryIndex < this.secondaryPids.size()) {
                  PidGroup pid2 = this.secondaryPids.get(this.secondaryIndex++);
                  if(this.filter.accepts(pid2.getPid(), pid2.isSilent())) {
                     pid = pid2;
                     break;
                  }
               }

               if(pid != null) {
                  this.currentPid = pid;
                  // cycle counts how often this group has been chosen; getLabel uses it to decide
                  // when to drop the count.
                  ++pid.cycle;
                  break found;
               }
            }
         }

         // When no primary was pending, primaryIndex was reset to 0 above, so this scan restarts
         // the list from the top.
         if(hasAccepted) {
            pid = null;

            while(this.primaryIndex < this.primaryPids.size()) {
               PidGroup pid2 = this.primaryPids.get(this.primaryIndex++);
               if(this.filter.accepts(pid2.getPid(), pid2.isSilent())) {
                  pid = pid2;
                  break;
               }
            }

            if(pid != null) {
               this.currentPid = pid;
               ++pid.cycle;
               break found;
            }
         }

         // With nothing accepted, getLabel sends formatPid(256), which is "0100".
         this.currentPid = null;
      }

   }

   @Override
   public final String getLabel() {
      String command;
      if(this.currentPid != null) {
         // The count is left off when counts are suppressed, before any reply has matched, on the
         // first seven polls, and on every 20th poll (priority 1) or 200th poll (other
         // priorities). Example: priority 1, successCount 2, PID 0x010C gives "010C\r" at cycle 40
         // and "010C 2\r" at cycle 41.
         boolean pid = this.suppressCounts || this.currentPid.successCount == 0 || this.currentPid.cycle < 8 || this.currentPid.cycle % (this.currentPid.priority == 1?20:200) == 0;
         if(pid) {
            command = String.format("%s\r", new Object[]{formatPid(this.currentPid.getPid())});
         } else {
            command = String.format(Locale.US, "%s %d\r", new Object[]{formatPid(this.currentPid.getPid()), Integer.valueOf(this.currentPid.successCount)});
         }
      } else {
         command = String.format("%s\r", new Object[]{formatPid(256)});
      }

      return command;
   }

   @Override
   public final void advance(long timestampMs) {
      super.advance(timestampMs);
      // Replies are decoded only when the result is UnrecognizedLines, when there is no current
      // group, or when the group has priority 0. For other priorities, any other result leaves the
      // record path untouched.
      if(this.result == Result.UnrecognizedLines || this.currentPid == null || this.currentPid.priority == 0) {
         if(this.currentPid != null && this.lines.size() != 0) {
            boolean writtenToStore = false;
            int pid = this.currentPid.getPid();
            int matchingLineCount = 0;
            byte[] firstMatch = null;

            Iterator expiration;
            String line;
            for(expiration = this.lines.iterator(); expiration.hasNext(); ) {
               line = (String)expiration.next();
               // On a match, the bytes from parser.start to parser.scanner.byteCount are taken as
               // the reply's payload.
               if(!this.parser.matches(line, pid)) {
                  continue;
               }

               ++matchingLineCount;
               // successCount keeps the largest number of matching lines seen in one reply.
               // Example: a reply with two matching lines raises it to 2, and that is the count
               // getLabel appends.
               if(this.currentPid.successCount < matchingLineCount) {
                  this.currentPid.successCount = matchingLineCount;
               }

               // Only the first matching line is written to the channel store and kept for the raw
               // record.
               if(!writtenToStore) {
                  this.channelStore.write(this.parser.scanner.bytes, this.parser.start, this.parser.scanner.byteCount - this.parser.start);
                  firstMatch = Arrays.copyOfRange(this.parser.scanner.bytes, this.parser.start, this.parser.scanner.byteCount);
                  writtenToStore = true;
               }
            }

            // Priority-0 groups emit a record even when no line matched.
            if(writtenToStore || this.currentPid.priority == 0) {
               long newValue;
               // timestampMs is an offset from the current monotonic time in milliseconds.
               // Example: 5000 at a nanoTime of 2,000,000,000 ns gives 7000. Long.MAX_VALUE means
               // no expiry, and the record is then flagged at byte 16.
               if(timestampMs != Long.MAX_VALUE) {
                  newValue = System.nanoTime() / 1000000L + timestampMs;
               } else {
                  newValue = Long.MAX_VALUE;
               }

               // Non-raw groups send one record per entry, keyed by that entry's channelId.
               if(this.currentPid.priority != 0) {
                  expiration = this.currentPid.entries.iterator();

                  while(expiration.hasNext()) {
                     final PidEntry smooth = (PidEntry)expiration.next();
                     final int channelId = smooth.info.channelId;
                     final RecordBuffer update = new RecordBuffer();
                     // Header: channel at offset 0, the entry's channelId at offset 4, and 5 at
                     // offset 12.
                     update.putInt(12, 5);
                     update.putInt(0, this.channel);
                     update.putInt(4, channelId);
                     if(newValue != Long.MAX_VALUE) {
                        update.appendLong(1, newValue);
                     } else {
                        update.putByte(16, (byte)1);
                        update.appendLong(1, Long.MAX_VALUE);
                     }

                     // A reading is appended only for decimals 0 or 3 and only when the entry has
                     // a resolved sensor; NaN readings are appended as NaN.
                     switch(smooth.info.decimals) {
                     case 0:
                     case 3:
                        if(smooth.sensor != null) {
                           final double reading = smooth.sensor.sample.value();
                           if(smooth.info.decimals != 0) {
                              if(!Double.isNaN(reading)) {
                                 update.appendDouble(channelId, reading);
                              } else {
                                 update.appendDouble(channelId, Double.NaN);
                              }
                           } else if(!Double.isNaN(reading)) {
                              update.appendDouble(channelId, reading);
                           } else {
                              update.appendDouble(channelId, Double.NaN);
                           }
                        }
                     }

                     // A record is sent only when it grew past 17 bytes and a sink is attached.
                     if(update.size > 17 && this.sink != null) {
                        this.sink.onChanged(update);
                     }
                  }
               } else if(writtenToStore) {
                  RecordBuffer update = new RecordBuffer();
                  update.putInt(12, 5);
                  update.putInt(0, this.channel);
                  update.appendLong(1, newValue);
                  update.putByte(16, (byte)1);
                  update.appendBytes(pid, firstMatch, 0, firstMatch.length);
                  if(update.size > 17 && this.sink != null) {
                     this.sink.onChanged(update);
                  }
               } else {
                  RecordBuffer update = new RecordBuffer();
                  update.putInt(12, 5);
                  update.putInt(0, this.channel);
                  update.appendLong(1, newValue);
                  update.putByte(16, (byte)1);
                  byte[] contents = this.lines.get(0).getBytes();
                  // The 250 limit keeps length + 5 within one byte. Example: a 12-byte line writes
                  // 17. Longer lines add nothing, so the record may stay too short to send.
                  if(contents.length <= 250) {
                     update.putByte(update.size, (byte)(contents.length + 5));
                     update.putInt(update.size, pid);
                     update.putByte(update.size, (byte)5);
                     update.putBytes(update.size, contents, 0, contents.length);
                  }

                  if(update.size > 17 && this.sink != null) {
                     this.sink.onChanged(update);
                  }
               }
            }

            // Treating this response as Data lets duplicate clear the idle and unknown-command
            // counters.
            if(this.result == Result.UnrecognizedLines) {
               this.result = Result.Data;
            }

            // Turning NoData into Data clears idleCount in duplicate, so these groups never count
            // as idle.
            if(this.result == Result.NoData && (this.keepAlive || !this.currentPid.isSilent())) {
               this.result = Result.Data;
            }
         } else if(this.result == Result.UnrecognizedLines) {
            this.result = Result.Data;
         }
      }

   }

   @Override
   public final ChainableNode duplicate() {
      // Returning this repeats this poller on the next cycle; the next node is returned only after
      // the idle reset below.
      ChainableNode nextNode = this;
      // Example: five UnableToConnect results in a row add 4 each and reach the limit of 20, the
      // same as twenty NoData results.
      switch(this.result) {
      case NoData:
         ++this.idleCount;
         break;
      case UnableToConnect:
         this.idleCount += 4;
         break;
      case Data:
         this.idleCount = 0;
         this.unknownCommandCount = 0;
         break;
      case UnknownCommand:
         ++this.unknownCommandCount;
      }

      // Once on, suppressCounts stays on until the idle reset below clears it.
      if(this.unknownCommandCount >= 5) {
         this.suppressCounts = true;
      }

      // The full reset lets this poller start over from the first groups when it is reached again.
      if(this.idleCount >= 20) {
         this.currentPid = null;
         this.cycleCount = 0;
         this.primaryIndex = 0;
         this.secondaryIndex = 0;
         this.suppressCounts = false;
         this.idleCount = 0;
         this.unknownCommandCount = 0;
         nextNode = this.next;
      }

      return nextNode;
   }

   /**
    * The PID is written in 4, 6 or 8 uppercase hex digits by size. Example: 256 gives "0100" and
    * 0x22F190 gives "22F190".
    */
   public static String formatPid(int pid) {
      String formattedPid;
      if(pid < 65536) {
         formattedPid = String.format("%04X", new Object[]{Integer.valueOf(pid)});
      } else if(pid < 16777216) {
         formattedPid = String.format("%06X", new Object[]{Integer.valueOf(pid)});
      } else {
         formattedPid = String.format("%08X", new Object[]{Integer.valueOf(pid)});
      }

      return formattedPid;
   }

   /**
    * Entries polled by one command; the group's PID is that of its first entry. Priority 0 marks a
    * raw group whose reply bytes are forwarded whole, and priority 1 makes getLabel refresh the
    * count more often.
    */
   static final class PidGroup {
      final int priority;
      List<PidEntry> entries;
      int successCount = 0;
      int cycle = 0;

      public PidGroup(int priority) {
         this.priority = priority;
         this.entries = new ArrayList();
      }

      /**
       * Counters start at zero rather than being copied; only the priority and the entries' info
       * carry over.
       */
      public PidGroup(FrameSink scheduler, PidGroup other) {
         this(other.priority);
         Iterator iterator = other.entries.iterator();

         while(iterator.hasNext()) {
            PidEntry entry = (PidEntry)iterator.next();
            this.entries.add(new PidEntry(scheduler, entry.info));
         }

      }

      public final int getPid() {
         // An empty group reports PID 0.
         return this.entries.size() > 0?this.entries.get(0).info.pid:0;
      }

      /**
       * Priority-0 groups are never silent. Any other group is silent when every one of its entries
       * has an equation (the flag that PidBitmap.accepts checks), and an empty group counts as silent.
       */
      public final boolean isSilent() {
         if(this.priority == 0) {
            return false;
         } else {
            Iterator iterator = this.entries.iterator();

            PidEntry entry;
            do {
               if(!iterator.hasNext()) {
                  return true;
               }

               entry = (PidEntry)iterator.next();
            } while(entry.info.hasEquation);

            return false;
         }
      }
   }

   /**
    * Pairs a channel description with the sensor resolved from its equation; advance reads the
    * sensor's sample for each record.
    */
   static final class PidEntry {
      final DeviceInfo2 info;
      SensorValue sensor;

      public PidEntry(FrameSink scheduler, DeviceInfo2 info) {
         this.info = info;
         // The sensor stays null when the equation is empty or resolve throws IndexTriple.
         // Such entries append no value.
         if(this.info.equation != null && this.info.equation.length() != 0) {
            try {
               this.sensor = scheduler.resolve(this.info.equation);
            } catch (IndexTriple e) {
               String tag = ObdPollCommand2.TAG;
            }
         }

      }
   }
}
