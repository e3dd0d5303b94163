package app.core;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for exports that write sampled series to a text file
 */
public abstract class AbstractCsvExporter extends ExportBase {
   /**
    * The output file
    */
   private File outputFile;
   /**
    * Our output writer
    */
   protected OutputStreamWriter writer;
   /**
    * The segment to export when there is exactly one
    */
   protected TrackSession firstSegment;
   /**
    * Segments still to export
    */
   private List<TrackSession> pendingSegments;
   /**
    * The active segment
    */
   private TrackSession currentSegment;
   /**
    * The channel map of the active segment
    */
   private ChannelMap currentLayer;
   /**
    * The active sampler
    */
   private StatsSeriesGroup cursor;
   /**
    * True to cancel the task
    */
   private volatile boolean cancelled;
   /**
    * The interval to sample at
    */
   protected double sampleStep;
   /**
    * The start offset
    */
   protected double startOffset;
   /**
    * The end offset
    */
   protected double endOffset;
   /**
    * The total distance to export
    */
   private double totalDuration;
   /**
    * The distance exported in previous segments
    */
   private double elapsedDuration;
   /**
    * Values of the last sampled row
    */
   private RecordStore rowBuffer;
   /**
    * The first value we sample on the current segment
    */
   private double rangeStart;
   /**
    * The last value we sample on the current segment
    */
   private double windowEnd;
   /**
    * The last sample written on the current segment
    */
   private double lastTime;
   /**
    * The result of the export
    */
   private ExportBase.ExportStatus resultCode = ExportStatus.Ok;

   /**
    * Creates a new export object
    *
    * @param session         The current active recording
    * @param exportSettings  The export's settings
    * @param size            The export size
    * @param shouldUseMarker Whether to use the marker when resolving the export range
    */
   public AbstractCsvExporter(RecordingSession session, RecordingSession2 exportSettings, long size, boolean shouldUseMarker) {
      // Only the VBO format replaces an interval of 0 with 0.05. The CSV formats convert the
      // stored interval, and all other formats sample at 0.0.
      super();

      // Set the sample interval
      if (exportSettings.getFormat() == SessionType.SessionVbo) {
         this.sampleStep = exportSettings.getUpdateInterval() == 0.0 ? 0.05 : UnitTable.decodeLong(exportSettings.getUpdateInterval());
      } else if (exportSettings.getFormat() == SessionType.SessionCsvVersion1 || exportSettings.getFormat() == SessionType.SessionCsvVersion2) {
         this.sampleStep = UnitTable.decodeLong(exportSettings.getUpdateInterval());
      } else {
         this.sampleStep = 0.0;
      }

      // For initialization
      this.cursor = null;
      this.rowBuffer = new RecordStore();
      this.rangeStart = Double.NaN;
      this.lastTime = Double.NaN;
      this.outputFile = exportSettings.getFile();
      this.cancelled = false;

      // Collect the segments to export (Integer.MAX_VALUE selects all of them)
      if (exportSettings.getFragmentId(session, shouldUseMarker) == Integer.MAX_VALUE) {
         this.pendingSegments = session.getTracks(false, true, false, false);
      } else {
         this.pendingSegments = new ArrayList<>();
         this.pendingSegments.add(session.getTrackByIndex(exportSettings.getFragmentId(session, shouldUseMarker)));
      }

      // Create the list for iterating
      if (this.pendingSegments.size() > 1) {
         // With several segments the offsets stay NaN, so each segment is exported over its full
         // distance. For example, segments of 100, 200 and 50 give a total of 350.
         this.firstSegment = null;
         this.startOffset = Double.NaN;
         this.endOffset = Double.NaN;
         this.totalDuration = 0.0;
         for (TrackSession segment : this.pendingSegments) {
            this.totalDuration += segment.getDistance();
         }
      } else if (this.pendingSegments.size() == 1) {
         this.firstSegment = this.pendingSegments.get(0);
         // A missing start becomes 0 and a missing end becomes the segment distance. A start of 20
         // and an end of 120 give a total of 100.
         this.startOffset = this.firstSegment.session.getRelativeSeconds(exportSettings.getScopeStartTimestamp());
         if (Double.isNaN(this.startOffset)) {
            this.startOffset = 0.0;
         }
         this.endOffset = this.firstSegment.session
               .getRelativeSeconds(exportSettings.getEffectiveEnd(session, size, shouldUseMarker));
         if (Double.isNaN(this.endOffset)) {
            this.endOffset = this.firstSegment.getDistance();
         }
         this.totalDuration = this.endOffset - this.startOffset;
      }
   }

   @Override
   public final ExportBase.ExportStatus getStatus() {
      // A stored error takes precedence over cancellation.
      return this.cancelled && this.resultCode == ExportStatus.Ok ? ExportStatus.Cancelled : this.resultCode;
   }

   @Override
   public final void run(CacheTask.CacheTaskCallback callback) {
      this.resultCode = ExportStatus.Ok;
      try {
         // Open the writer
         try {
            // Failing to open the file is an IOException, which is handled by the outer catch.
            BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(this.outputFile), 104200);
            this.writer = new OutputStreamWriter(stream, "UTF-8");
         } catch (UnsupportedEncodingException ignored) {
         }

         // Write our header
         this.writeHeader();

         // Process each segment
         boolean complete = false;
         while (!complete && !this.cancelled) {
            // Check if we have any data to write
            if (this.writePendingSamples()) {
               // Accumulate the duration from the previous track
               if (this.currentSegment != null) {
                  // The finished segment's full distance is added, not just the part that was
                  // sampled.
                  this.elapsedDuration += this.currentSegment.getDistance();
               }

               // Check if we still have more to write
               if (this.pendingSegments.size() == 0) {
                  // Finished
                  complete = true;
               } else {
                  // Clear the current instances
                  this.cursor = null;
                  this.rowBuffer.clear();
                  this.rangeStart = Double.NaN;
                  this.windowEnd = Double.NaN;
                  this.lastTime = Double.NaN;

                  // Try to open the next segment
                  this.currentSegment = this.pendingSegments.remove(0);
                  this.currentLayer = this.currentSegment.currentReading;
                  if (!Double.isNaN(startOffset)) {
                     this.rangeStart = startOffset;
                  } else {
                     this.rangeStart = 0.0;
                  }
                  if (!Double.isNaN(this.endOffset)) {
                     this.windowEnd = this.endOffset;
                  } else {
                     this.windowEnd = this.currentSegment.getDistance();
                  }

                  // Expand the sample window by one unit on each side
                  this.rangeStart = Math.max(0.0, this.rangeStart - 1.0);
                  this.windowEnd = Math.min(this.currentSegment.getDistance(), this.windowEnd + 1.0);

                  // Prepare the writer
                  this.lastTime = Double.NaN;
                  ChannelMap adjustedLayer = this.prepareLayer(this.currentSegment, this.currentLayer);
                  LapState state = this.currentSegment.state.state;
                  int lapIndex = this.currentSegment.session.index;
                  // A non-negative unit index looks laps up by index. Otherwise the lap list is
                  // queried directly.
                  List<Lap> laps = lapIndex >= 0 ? state.lapHolder.byOrder
                        .get(lapIndex, null) : state.lapTable.getLapsFor(lapIndex);

                  // Build the sampler (if we have a track)
                  if (this.currentSegment.getStore() == null) {
                     // A segment with no store is skipped, and the next segment is opened on the
                     // next pass.
                     this.cursor = null;
                  } else {
                     this.cursor = new StatsSeriesGroup(this.currentSegment, adjustedLayer, this
                           .createSampler(), this.sampleStep, laps);
                     // The sampler starts at the widened window start.
                     this.cursor.setStepSize(this.rangeStart);
                  }
               }
            }

            // Send a callback
            if (callback != null) {
               // Add the initial duration
               double currentDuration;
               // Progress is the part of the current segment sampled so far plus all earlier
               // segments. For example, lastTime 60, rangeStart 19 and elapsed 350 report 391.
               if (Double.isNaN(this.rangeStart) || Double.isNaN(this.lastTime)) {
                  currentDuration = 0.0;
               } else {
                  currentDuration = this.lastTime - this.rangeStart;
               }
               callback.onProgress((int) Math.round(currentDuration + this.elapsedDuration), (int) Math.round(this.totalDuration));
            }
         }

         // Close the writer
         if (this.writer != null) {
            this.writer.close();
         }
         this.writer = null;

         // Clear the file if we were cancelled
         if (this.cancelled) {
            // A cancelled export does not keep a partial file.
            if (this.outputFile.delete()) {
               this.outputFile.getAbsolutePath();
            }
         }
      } catch (IOException e) {
         this.resultCode = ExportStatus.ErrorIO;
         // An I/O error also marks the task cancelled, which stops any further work.
         this.cancelled = true;
         // Close the writer and drop the partial file
         if (this.writer != null) {
            try {
               this.writer.close();
            } catch (IOException ignored) {
            }
            this.writer = null;
            this.outputFile.delete();
         }
      }
   }

   @Override
   public final void cancel() {
      this.cancelled = true;
   }

   @Override
   public final boolean isCancelled() {
      return this.cancelled;
   }

   @Override
   public final long getFinishTime() {
      return Long.MAX_VALUE;
   }

   @Override
   public final VideoFormat getVideoFormat() {
      return VideoFormat.None;
   }

   // Helper methods

   /**
    * Writes out the samples in the active segment
    *
    * @return True when the active segment is finished or there is none
    */
   private boolean writePendingSamples() throws IOException {
      boolean complete = false;
      if (this.cursor == null) {
         complete = true;
      } else {
         // Write the values until cancelled, out of samples, past the window end, or at the batch limit
         double time = this.cursor.minimum();
         int sampleCount = 0;

         // NaN from minimum means the sampler has no more samples.
         for (; !this.cancelled && !Double
               .isNaN(time) && time <= this.windowEnd
               && sampleCount < 512; time = this.cursor.minimum(), sampleCount++) {
            // Get a copy of these values
            this.cursor.setStepSize(time);
            this.cursor.populateChart(this.rowBuffer);

            TrackSession segment = this.currentSegment;
            RouteTimeline markers = this.cursor.bounds;

            // Find the GPS index of the marker at or before this position
            int gpsIndex = Integer.MAX_VALUE;
            if (markers != null) {
               boolean decided = false;
               if (markers.stopIndex < markers.stops.size()) {
                  RouteTimeline.Stop next = markers.stops.get(markers.stopIndex);
                  // A marker exactly at this position gives its own GPS index. A position already
                  // past the next marker leaves Integer.MAX_VALUE.
                  if (markers.currentDistance == next.distance) {
                     gpsIndex = next.index;
                     decided = true;
                  } else if (markers.currentDistance > next.distance) {
                     decided = true;
                  }
               }
               // Otherwise the previous marker's GPS index applies, unless that marker is closed.
               if (!decided && markers.stopIndex > 0 && markers.stopIndex <= markers.stops.size()) {
                  RouteTimeline.Stop previous = markers.stops.get(markers.stopIndex - 1);
                  if (!previous.isLast) {
                     gpsIndex = previous.index;
                  }
               }
            }

            // Use the label of a marker exactly at this position
            String label = null;
            // A label is written only on a sample that falls exactly on a marker.
            if (markers != null && markers.stopIndex < markers.stops.size()) {
               RouteTimeline.Stop current = markers.stops.get(markers.stopIndex);
               if (current.distance == markers.currentDistance) {
                  label = current.name;
               }
            }

            // Write out this segment
            this.writeSample(segment, time, gpsIndex, label, this.rowBuffer);
            // The last written position drives the progress report.
            this.lastTime = time;
         }

         // Test if we've finished this segment
         if (Double.isNaN(time) || time > this.windowEnd) {
            complete = true;
         }
      }
      return complete;
   }

   /**
    * Writes out the values for the given sample
    *
    * @param activeSegment The active track
    * @param time          The time of the sample
    * @param lastGpsIndex  The most recent GPS index, or Integer.MAX_VALUE if there is none
    * @param label         The label of a marker at this sample, or null
    * @param headerValues  A copy of the most recent values
    */
   protected abstract void writeSample(TrackSession activeSegment, double time, int lastGpsIndex, String label, RecordStore headerValues) throws IOException;

   /**
    * Prepares the channel map of the given segment for iteration
    *
    * @param activeSegment The active segment
    * @param chartLayer    The channel map in {@link TrackSession#currentReading}
    * @return The channel map to use
    */
   protected abstract ChannelMap prepareLayer(TrackSession activeSegment, ChannelMap chartLayer);

   /**
    * Returns the mode used by the sampler of each segment
    */
   protected abstract StatsSeriesGroup.UpdateMode createSampler();

   /**
    * Writes out the file header
    */
   protected abstract void writeHeader() throws IOException;
}
