/*
 * Builds a ZIP archive of one or all track sessions of a recording at the file named by the
 * options. The constructor chooses the sessions and sums their distances as the progress total.
 * run opens the ZIP and loops, writing at most one pending channel entry or device output file per
 * pass. Once both pending lists are empty, it calls advanceToNextSession, which writes the next
 * session's JSON entries and refills the lists. cancel sets a volatile flag checked at each pass;
 * a cancelled or failed run deletes the output file, and getStatus reports the outcome.
 */
package app.core;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Creates a ZIP file containing files from a recording.
 */
public class ZipExportTask extends ExportBase implements FileFilter
{

   /*◄―――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――►*
    ●                               Lokale Daten                          ●
    ►――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――◄*/

   private final boolean scanDeviceOutput;

   /**
    * Turns the session, fragment and track selection objects into the bytes of the JSON entries.
    */
   private final BaseMapper gson;

   /**
    * Scratch path handed to pathResolver.validate. It is deleted before each use and, after a true
    * result, copied into the ZIP and deleted again.
    */
   private final File tempFile;

   private final File outputFile;

   /**
    * Non-null only when the options name a single fragment; that session is then the only one
    * exported, and no entry prefixes are used.
    */
   private TrackSession resumedSession;

   private List<TrackSession> pendingSessions;

   private ZipOutputStream zipStream;

   private ChannelMap currentManifest;

   private CacheEntry pathResolver;

   private TrackSession currentSession;

   private List<File> pendingFiles;

   private String entryPrefix;

   /**
    * Progress base: the sum of a stats value from each finished session, with NaN counted as 0.
    */
   private double accumulatedProgress;

   /**
    * Items handled for the current session; reset to 0 whenever the next session is loaded.
    */
   private double completedSteps;

   /**
    * Sum of getDistance over all selected sessions, used as the reported maximum.
    */
   private double totalProgress;

   /**
    * Channel entries plus device files queued for the current session.
    */
   private double totalSteps;

   private List<ChannelMap.ChannelEntry> pendingEntries;

   private ExportStatus resultCode;

   /**
    * Volatile so a cancel call from another thread is seen by the running loop.
    */
   private volatile boolean cancelled;

  /*◄―――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――►*
   ●                            Konstruktoren                             ●
   ►――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――◄*/

   /**
    * Initialisiert Objekt.
    */
   public ZipExportTask(final BaseMapper m, final RecordingSession s, final RecordingSession2 options, final File dataFolder, final boolean flag)
   {
      gson = m;
      scanDeviceOutput = flag;
      tempFile = dataFolder;
      outputFile = options.getFile();
      int fragmentId;
      totalSteps = 0;
      cancelled = false;
      completedSteps = 0;
      totalProgress = 0;
      resultCode = ExportStatus.Ok;
      pendingFiles = new ArrayList<>();
      pendingEntries = new ArrayList<>();
      accumulatedProgress = 0;

      // A fragment id of Integer.MAX_VALUE means no single fragment is chosen, so every session
      // returned by getTracks is queued.
      fragmentId = options.getFragmentId(s, false);
      if (fragmentId == Integer.MAX_VALUE)
      {
         resumedSession = null;
         pendingSessions = s.getTracks(false, true, false, true);
      }
      else
      {
         resumedSession = s.getTrackByIndex(fragmentId);
         pendingSessions = new ArrayList<>();
         pendingSessions.add(resumedSession);
      }

      // The total is rebuilt from the queued sessions; run divides it by 60 when reporting
      // progress.
      totalProgress = 0.0;
      for (TrackSession ses : pendingSessions)
         totalProgress += ses.getDistance();
   }

  /*◄―――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――►*
   ●                        Überladene Funktionen                         ●
   ►――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――◄*/

   /*◄―――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――►*
    ●                     Public interface BaseExport                      ●
    ►――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――◄*/

   @Override
   public final void run(final CacheTask.CacheTaskCallback progressCallback)
   {
      boolean bNextSession = false;

      resultCode = ExportStatus.Ok;

      try
      {
         // FileOutputStream replaces any existing output file, and writes go through a 104200-byte
         // buffer.
         zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile), 104200));
         while ((cancelled == false) && (bNextSession == false))
         {
            // Channel entries are drained before device files, one item per pass, so cancellation
            // is checked between items. On the first pass no manifest exists and both lists are
            // empty, so nothing is written and the first session is loaded.
            if ((currentManifest != null) && (pendingEntries.size() > 0))
            {
               ChannelMap.ChannelEntry entry = pendingEntries.remove(0);
               // The entry name is the session prefix plus the name pathResolver gives the
               // channel, e.g. "resume_2/" followed by that name.
               String fileName = entryPrefix + pathResolver.describe(entry.deviceId, entry.subDeviceId, entry.channelId);

               // Delete old file
               if (tempFile.exists())
                  if (tempFile.delete() == false)
                     tempFile.getAbsolutePath();

               // When validate returns false, the channel gets no ZIP entry, but the step still
               // counts toward progress.
               if (pathResolver.validate(tempFile.getAbsolutePath(), entry.deviceId, entry.subDeviceId, entry.channelId))
               {
                  ZipEntry copyingEntry = new ZipEntry(fileName);
                  zipStream.putNextEntry(copyingEntry);

                  // Copy the extracted file into the ZIP
                  FileCopier.copy(tempFile, zipStream);

                  zipStream.closeEntry();

                  // Delete the extracted file
                  if (tempFile.exists())
                     if (tempFile.delete() == false)
                        tempFile.getAbsolutePath();
               }
            }
            else if (pendingFiles.size() > 0)
            {
               ZipEntry copyingEntry;
               File copyingFile = pendingFiles.remove(0);
               String fileName = entryPrefix + copyingFile.getName();
               copyingEntry = new ZipEntry(fileName);

               zipStream.putNextEntry(copyingEntry);

               // Copy the file into the ZIP
               FileCopier.copy(copyingFile, zipStream);

               // Close the entry
               zipStream.closeEntry();
            }

            // Counted even on passes that write nothing; advanceToNextSession resets it when a new
            // session starts.
            ++completedSteps;

            // Loading the next session ends the loop only when no entries, files or sessions
            // remain afterwards.
            if ((pendingEntries.size() == 0) && (pendingFiles.size() == 0))
               bNextSession = advanceToNextSession();

            if (progressCallback != null)
            {
               double minorProgress = 0.0;
               if (currentSession != null)
                  minorProgress = currentSession.getDistance();

               // Example: with accumulatedProgress 120, current distance 300 and 2 of 4 steps
               // done, dCurrent is 120 + 300 × 0.5 = 270, reported as round(4.5) = 5 against
               // round(600 / 60) = 10.
               double dCurrent = accumulatedProgress + (minorProgress * (completedSteps / totalSteps));
               progressCallback.onProgress((int)Math.round(dCurrent / 60.0), (int)Math.round(totalProgress / 60.0));
            }
         }
      }
      catch (IOException e)
      {
         // Marking the task cancelled ends the loop and makes the finally block delete the partial
         // file; getStatus still reports ErrorIO, since resultCode is no longer Ok.
         resultCode = ExportStatus.ErrorIO;
         cancelled = true;
      }
      finally
      {
         // zipStream stays null if opening the output file threw. Closing finishes the archive, so
         // a ZIP that fails to close is treated like any other I/O error.
         if (zipStream != null)
         {
            try
            {
               // A failure on close is reported as ErrorIO, and the file is then deleted.
               zipStream.close();
            }
            catch (IOException e)
            {
               resultCode = ExportStatus.ErrorIO;
               cancelled = true;
            }
         }

         // Update the file's last modified time, or remove the file when cancelled
         if (cancelled == false)
         {
            if (outputFile.setLastModified(System.currentTimeMillis()) == false)
               outputFile.getAbsolutePath();
         }
         else
         {
            if (outputFile.exists())
            {
               if (outputFile.delete() == false)
                  outputFile.getAbsolutePath();
            }
         }
      }
   }

   /**
    * Beendet Task.
    */
   @Override
   public final void cancel()
   {
      // Only sets the flag. run sees it at its next loop check, so the current item finishes first
      // and the output file is then deleted.
      this.cancelled = true;
   }

   /*◄―――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――►*
    ●                         Zugriff auf Daten                         ●
    ►――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――◄*/

   @Override
   public final boolean isCancelled()
   {
      return this.cancelled;
   }

   @Override
   public final ExportStatus getStatus()
   {
      // A stored error takes precedence over cancellation.
      if (cancelled == true && resultCode == ExportStatus.Ok)
         return ExportStatus.Cancelled;
      else
         return resultCode;
   }

   @Override
   public final VideoFormat getVideoFormat()
   {
      return VideoFormat.None;
   }

   @Override
   public final long getFinishTime()
   {
      return Long.MAX_VALUE;
   }

  /*◄―――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――►*
   ●                          Interne Funktionen                         ●
   ►――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――◄*/

   /**
    * Advances to the next session of the resulting ZIP file.
    *
    * @return {@code true} if nothing remains to be exported, or {@code false} otherwise.
    * @throws IOException if writing to the ZIP fails
    */
   private boolean advanceToNextSession() throws IOException
   {
      boolean bDone;

      // Increase the accumulated progress
      if (currentSession != null)
      {
         // The first call finds currentSession null and adds nothing. Later calls add the finished
         // session's stats value at index 2.
         double minorProgress = currentSession.stats.values.getDouble(2);
         if (Double.isNaN(minorProgress))
            minorProgress = 0.0;
         accumulatedProgress += minorProgress;
      }

      // Discard the now old session
      pathResolver = null;
      currentSession = null;

      // With no sessions left, currentSession and pathResolver stay null, so run's progress uses 0
      // for the current session and the loop ends.
      bDone = pendingSessions.size() == 0;
      if (bDone == false)
      {
         // Get the next recording sessions
         currentSession = pendingSessions.remove(0);

         // Cache the pathResolver object
         pathResolver = currentSession.getStore();

         entryPrefix = "";
         // A prefix is used only when all tracks are exported and the session index is not 0.
         // Index 2 gives "resume_2" plus "/".
         if ((resumedSession == null) && (currentSession.session.index != 0))
         {
            int fragment = currentSession.session.index;
            String fragmentPrefix;

            if (fragment == 0)
               fragmentPrefix = "";
            else
               fragmentPrefix = new StringBuilder().append("resume_").append(String.valueOf(fragment)).toString();
            entryPrefix = new StringBuilder().append(fragmentPrefix).append('/').toString();
         }

         // Add the session
         if (entryPrefix.length() == 0)
         {
            ZipEntry copyingEntry;
            TrackSelection trackId;
            Session3 exportSession;

            trackId = null;
            if (currentSession.state.selector.trapLine != null)
               trackId = TrackSelection.ofUnsaved(currentSession.state.selector.trapLine);

            // Copy entry parent
            exportSession = Session3.fromRecording(currentSession.state.session, (resumedSession == null) ? currentSession.state : currentSession);
            // Long.MAX_VALUE is stored when the selector has no trap line; trackId.json is then
            // skipped.
            if (trackId != null)
               exportSession.setTrackId(trackId.trackId);
            else
               exportSession.setTrackId(Long.MAX_VALUE);

            // Create new entry for session parent file
            copyingEntry = new ZipEntry("session.json");
            zipStream.putNextEntry(copyingEntry);

            // Write session parent
            zipStream.write(gson.writeToBytes(exportSession, Session3.class));

            // Close the entry
            zipStream.closeEntry();

            // Save the track ID separately
            if (trackId != null)
            {
               // Create new entry for track id file
               copyingEntry = new ZipEntry("trackId.json");
               zipStream.putNextEntry(copyingEntry);

               // Write resolved track index
               zipStream.write(gson.writeToBytes(trackId, TrackSelection.class));

               // Close the entry
               zipStream.closeEntry();
            }
         }

         // Create new entry for fragment parent file
         ZipEntry copyingEntry = new ZipEntry(new StringBuilder().append(entryPrefix).append("sessionfragment.json").toString());
         // Every session writes its own fragment JSON under its prefix, e.g.
         // "resume_2/sessionfragment.json".
         zipStream.putNextEntry(copyingEntry);

         // Write session parent
         zipStream.write(gson.writeToBytes(currentSession.session, Session2.class));

         // Close the entry
         zipStream.closeEntry();

         // Add channels that require persistence
         pendingEntries.clear();
         // Only persistent channels are queued. If pathResolver is null, currentManifest keeps the
         // last snapshot, but the cleared list leaves nothing to drain.
         if (pathResolver != null)
         {
            currentManifest = pathResolver.getSnapshot();
            if (currentManifest != null)
            {
               for (ChannelMap.ChannelEntry entry : currentManifest.channels)
               {
                  if (entry.isPersistent)
                     pendingEntries.add(entry);
               }
            }
         }

         // Add files matching the device output pattern
         pendingFiles.clear();
         // Files are listed only when the constructor flag is set, and accept limits them to names
         // starting with device_output_.
         if (scanDeviceOutput)
         {
            File[] deviceOutput;

            deviceOutput = new File(currentSession.session.directory).listFiles(this);
            // listFiles returns null if the directory is missing or unreadable, leaving the list
            // empty. The result is copied into an ArrayList because the list from Arrays.asList is
            // fixed-size and run's remove(0) would throw.
            if (deviceOutput != null)
               pendingFiles = new ArrayList<>(Arrays.asList(deviceOutput));
         }

         completedSteps = 0;
         // Per-session step count. For example, 3 persistent channels and 2 device files give 5,
         // so each written item adds a fifth of the session's distance.
         totalSteps = pendingEntries.size() + pendingFiles.size();

         // A session with nothing to copy ends the export only if it is the last; otherwise run's
         // next pass finds empty lists and advances again.
         bDone = (pendingEntries.size() == 0) && (pendingFiles.size() == 0) && (pendingSessions.size() == 0);
      }

      return bDone;
   }

   @Override
   public boolean accept(File pathname)
   {
      // Used as the FileFilter for listFiles; only the file name prefix is checked, not whether
      // the path is a directory.
      if (pathname.getName().startsWith("device_output_"))
         return true;
      return false;
   }
}
