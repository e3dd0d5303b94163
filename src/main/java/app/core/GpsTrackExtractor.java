/*
 * Collects MP4 files, orders them by GPS start time and decodes every GPS5 reading from each
 * file's metadata track. It sends cleaned position records to the session listener, then copies
 * the complete files to the output directory. process drives the work: parseTrack turns each
 * metadata sample into GpsSample objects for addSample, which buffers untimed readings until the
 * next timed one arrives and then cleans, interpolates and writes the whole batch. The samples
 * list, spikeActive and lockUntilMillis carry state from one batch to the next, across files in
 * the same run. cancel may be called during process and stops the loops at their next check.
 */
package app.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class GpsTrackExtractor extends FileBackedSession
{
    private final File outputDir;
    private final List<Downloadable> mediaFiles;
    private final FileCopier fileCopier;
    /**
     * Holds the current batch; index 0 is always a timed sample, either the first one ever added
     * or the last sample of the previous batch.
     */
    private List<GpsSample> samples;
    /**
     * volatile, so a cancel from another thread is seen by the loops in process and parseTrack.
     */
    private volatile boolean cancelled;
    /**
     * Fraction of the work done: parsing moves it through the share set by the number of files,
     * and each copy adds a further share.
     */
    private float progress;
    /**
     * Spike state spans batches, so a spike near the end of one batch keeps filtering the start of
     * the next.
     */
    private boolean spikeActive;
    private long lockUntilMillis;

    public GpsTrackExtractor(AppContext ctx, File sourceFile, File outputDir)
    {
        super(ctx, sourceFile);
        this.outputDir = outputDir;
        this.mediaFiles = new ArrayList<>();
        this.samples = new ArrayList<>();
        this.fileCopier = ctx.getNoopLogger();
    }

    @Override
    public final DeviceList createSettings()
    {
        final DeviceList out = new DeviceList();
        final DeviceInfo type = new DeviceInfo(100, 502, 1, 0);
        out.items.add(type);
        return out;
    }

    /**
     * Reports what the added files contain by extension, ignoring case. Any extension other than
     * MP4 yields ExtraFilesPresent and adds the file to out when out is non-null. MP4 only lifts
     * NonePresent to MoreCanBeAdded, so an earlier extra file is never downgraded. URLs with no
     * dot after the first character are ignored.
     */
    @Override
    public final Presence checkFiles(List<Downloadable> out)
    {
        Presence result = Presence.NonePresent;
        for (Downloadable f : this.mediaFiles)
        {
            String ext = null;
            final String url = f.getUrl();
            if (url != null)
            {
                final int index = url.lastIndexOf('.');
                if (index > 0)
                    ext = url.substring(index + 1);
            }

            if (ext != null)
            {
                switch (ext.toUpperCase())
                {
                    case "MP4":
                        if (result == Presence.NonePresent)
                            result = Presence.MoreCanBeAdded;
                        break;

                    default:
                        result = Presence.ExtraFilesPresent;
                        if (out != null)
                            out.add(f);
                        break;
                }
            }
        }
        return result;
    }

    @Override
    public final void addFile(Downloadable file)
    {
        this.mediaFiles.add(file);
    }

    @Override
    public final void process() throws IOException
    {
        // Files whose start time can't be read are dropped here, before parsing; the rest are
        // sorted oldest first so GPS records come out in time order.
        final List<TimedFile> mediaFiles = new ArrayList<>();
        for (Downloadable mediaFile : this.mediaFiles)
        {
            final long timestamp = ExportLocations.readStartTime(mediaFile.getFile());
            if (timestamp != Long.MAX_VALUE)
                mediaFiles.add(new TimedFile(mediaFile, timestamp));
        }
        Collections.sort(mediaFiles, new TimedFileComparator());

        int totalFiles = 0;
        for (TimedFile mediaFile : mediaFiles)
        {
            if (mediaFile.file.isComplete())
                totalFiles++;
        }

        int totalMediaFiles = mediaFiles.size();
        int currentIndex = 0;
        for (TimedFile mediaFile : mediaFiles)
        {
            // An IOException from parseTrack, such as a sample without GPSU time, ends process
            // before any copying.
            this.parseTrack(mediaFile.file, currentIndex, totalMediaFiles, totalFiles);
            currentIndex++;
        }

        // Each complete file's copy adds an equal share. Example: two complete files give a
        // denominator of 4; parsing leaves progress just under 0.5, and each copy adds 0.25.
        float increment = 1.0f / Math.max(1, totalFiles + totalMediaFiles);
        MessageEvent prevMediaFile = null;
        for (TimedFile mediaFile : mediaFiles)
        {
            if (this.cancelled)
                break;

            // One event per file in time order; previousChapterFilename carries the prior file's
            // name, so consecutive recordings are linked.
            final MessageEvent e = new MessageEvent();
            e.filename = mediaFile.file.getUrl();
            e.fileSize = mediaFile.file.getFile().length();
            e.startTimestamp = mediaFile.timestamp;
            if (prevMediaFile != null)
                e.previousChapterFilename = prevMediaFile.filename;
            this.listener.onFailure(e);

            if (mediaFile.file.isComplete())
            {
                try
                {
                    // Incomplete files get an event but are neither copied nor counted toward
                    // progress; a copy failure is caught and the loop moves on.
                    this.fileCopier.copy(mediaFile.file.getFile(), new File(this.outputDir, mediaFile.file.getUrl()));
                }
                catch (FileCopier.CopyException ex)
                {
                    ex.getMessage();
                }

                this.progress += increment;
            }
            prevMediaFile = e;
        }
    }

    /**
     * Reads every metadata sample of one file and, for each GPS5 stream, scales the readings with
     * the stream's scale values before passing them to addSample. Only the first reading of a
     * sample gets the GPSU time; the others are interpolated later. Progress is set per sample as
     * the file index plus the fraction done, over the total work.
     */
    private void parseTrack(Downloadable mediaFile, int currentIndex, int totalMediaFiles, int totalFiles) throws IOException
    {
        final File file = mediaFile.getFile();
        final Mp4File mp4File = new Mp4File(file);
        final Mp4File.Box trak = ExportLocations.findGpsTrack(mp4File);
        if (trak == null)
            throw new IOException("GPMF track not found");

        final SampleTable gpmfStream = new SampleTable(mp4File, trak);
        final int sampleCount = gpmfStream.samples.size();

        int i = 0;
        for (SampleTable.Sample sample : gpmfStream.samples)
        {
            if (this.cancelled)
                break;

            this.progress = (currentIndex + (float) i / Math.max(1, sampleCount)) / (totalMediaFiles + totalFiles);
            final GpmfKlv klv = GpmfKlv.parse(sample.readData(mp4File));
            if (klv != null)
            {
                final GpmfColumns columnInfo = GpmfColumns.findStream(klv, "GPS (Lat., Long., Alt., 2D speed, 3D speed)", "GPS5");
                if (columnInfo != null)
                {
                    final GpmfKlv.GpmfKlvEntry deviceNode = columnInfo.deviceNode;
                    final GpmfKlv.GpmfKlvEntry sampleNode = columnInfo.namedNode;
                    final GpmfKlv.GpmfKlvEntry sampleScaleNode = columnInfo.scalarNode;
                    if ((sampleNode.elementSize != 5) && (sampleScaleNode.elementCount != 5))
                        throw new IOException("GPMF column count mismatch");

                    // Unlike findStartOffset, a missing GPS time here is an error that aborts this
                    // file and process.
                    long timeOffset = ExportLocations.parseGpsTime(deviceNode);
                    if (timeOffset == Long.MAX_VALUE)
                        throw new IOException("GPMF GPS timestamp missing");

                    final int fixType = ExportLocations.parseGpsFix(deviceNode);
                    final double precision = ExportLocations.parseGpsPrecision(deviceNode);
                    final int count = sampleNode.elementCount;
                    for (int j = 0; j < count; j++)
                    {
                        if (this.cancelled)
                            break;

                        // Latitude and longitude are scaled by 6e6 per degree: a raw 515000000
                        // with scale 10000000 gives 51.5, stored as 309000000.
                        final double lat = 6e6 * (sampleNode.getDoubleAt(0, j) / sampleScaleNode.getDouble(0));
                        final double lon = 6e6 * (sampleNode.getDoubleAt(1, j) / sampleScaleNode.getDouble(1));
                        final double alt = sampleNode.getDoubleAt(2, j) / sampleScaleNode.getDouble(2);
                        // Of the five columns, index 3 is not read.
                        final double speed = sampleNode.getDoubleAt(4, j) / sampleScaleNode.getDouble(4);
                        this.addSample(new GpsSample(j == 0 ? timeOffset : Long.MAX_VALUE, fixType, precision, lat, lon, alt, speed));
                    }
                }
            }
            i++;
        }
    }

    /**
     * Average spacing in seconds between the first and last timestamps; it needs at least two
     * samples with timed ends, which addSample provides. Example: 1000 ms and 2000 ms across 11
     * samples give 0.1.
     */
    private static double averageIntervalSeconds(List<GpsSample> samples)
    {
        final long item0 = samples.get(0).timestamp;
        final long itemN = samples.get(samples.size() - 1).timestamp;
        return ((double) (itemN - item0) / 1000.0) / (double) (samples.size() - 1);
    }


    /**
     * Drops untimed readings until a timed one starts the buffer. Each later timed reading closes
     * a batch made of the previous head, the untimed readings since, and itself; only then is the
     * batch processed.
     */
    private void addSample(GpsSample sample)
    {
        if ((this.samples.size() == 0) && (sample.timestamp == Long.MAX_VALUE))
            return;
        this.samples.add(sample);

        if ((sample.timestamp != Long.MAX_VALUE) && (this.samples.size() > 1))
        {
            final List<GpsSample> samples = this.samples;

            {
                int i = 0;
                // i is not incremented after a removal, so the same position is checked again
                // against its new neighbour and runs of duplicates collapse.
                while (i < samples.size() - 1)
                {
                    final GpsSample sample0 = samples.get(i);
                    final GpsSample sample1 = samples.get(i + 1);
                    final boolean isIdle = (sample1.latitude == sample0.latitude) && (sample1.longitude == sample0.longitude) && (sample1.altitude == sample0.altitude) && (sample1.speed == sample0.speed);
                    if (isIdle)
                    {
                        // A repeated reading while moving: drop the copy that has no timestamp of its own.
                        if (sample0.speed >= 2.0)
                        {
                            if (sample0.timestamp == Long.MAX_VALUE)
                            {
                                samples.remove(sample0);
                                continue;
                            }
                            if (sample1.timestamp == Long.MAX_VALUE)
                            {
                                samples.remove(sample1);
                                continue;
                            }
                        }
                    }
                    i++;
                }
            }

            // Compute distance and bearing between samples.
            {
                // prev is replaced only by in-bounds samples, so distance and bearing are measured
                // across skipped out-of-bounds readings; the head sample gives the first new
                // reading a predecessor.
                GeoCoordinate prev = new GeoCoordinate();
                for (int i = 0; i < samples.size(); i++)
                {
                    final GpsSample current = samples.get(i);
                    if (!ScaledCoordinate.isInBounds(current.latitude, current.longitude))
                        continue;

                    // Scaled degrees to radians.
                    GeoCoordinate curr = new GeoCoordinate(
                        Double.isNaN(current.latitude) ? Double.NaN : current.latitude / 3.437746770785E08,
                        Double.isNaN(current.longitude) ? Double.NaN : current.longitude / 3.437746770785E08);

                    if ((!Double.isNaN(prev.latitude) && !Double.isNaN(prev.longitude)) != false)
                    {
                        current.distance = curr.distanceTo(prev) * 6.371E06;
                        current.bearing = prev.bearingTo(curr) * 180.0 / Math.PI;
                    }
                    prev = curr;
                }
            }

            // Insert a filtered placeholder where a single reading seems to be missing.
            {
                // Looks for one reading whose speed ratio, distance over average interval divided
                // by reported speed, is at least 1.8 at a speed of 5 or more; a filtered
                // placeholder is inserted before it. Example: distance 20, interval 1 and speed 10
                // give 2.0. A second such reading, or any ratio above 1.1 at that speed, cancels
                // the insertion.
                final double interval = averageIntervalSeconds(samples);
                int intermediateIndex = Integer.MAX_VALUE;

                scan:
                {
                    for (int i = 0; i < samples.size(); i++)
                    {
                        final GpsSample current = samples.get(i);
                        if (!ScaledCoordinate.isInBounds(current.latitude, current.longitude))
                            continue;

                        final double speedRatio = (current.distance / interval) / current.speed;
                        if ((speedRatio >= 1.8) && (current.speed >= 5.0))
                        {
                            if (intermediateIndex == Integer.MAX_VALUE)
                                intermediateIndex = i;
                            else
                                break scan;
                        }
                        else if ((speedRatio > 1.1) && (current.speed >= 5.0))
                            break scan;
                    }

                    if (intermediateIndex != Integer.MAX_VALUE)
                        samples.add(intermediateIndex, new GpsSample());
                }
            }

            // Fill in missing timestamps assuming a fixed sample rate.
            {
                final long t0 = samples.get(0).timestamp;
                long tx = t0;
                // Example: with t0 1000 and an average of 100 ms, an untimed sample at index 3
                // gets 1300.
                final double interval = averageIntervalSeconds(samples) * 1000.0;

                for (int i = 0; i < samples.size(); i++)
                {
                    final GpsSample current = samples.get(i);
                    if (current.timestamp == Long.MAX_VALUE)
                        current.timestamp = tx + Math.round((double) i * interval);
                }
            }

            // Remove spikes.
            {
                // A ratio of 5 or more, or a speed of 0.1 or less with a distance of 10 or more,
                // starts a spike locked until 5000 ms after that sample. While the spike is
                // active, ratios of 1.3 or more push the lock on, and the first sample past the
                // lock ends it and is not filtered. Example: a spike at 10000 locks to 15000, a
                // 1.5 ratio at 12000 extends it to 17000, and a calm sample at 17100 clears it.
                // Out-of-bounds samples inside a spike are filtered too.
                final double interval = averageIntervalSeconds(samples);

                for (int i = 0; i < samples.size(); i++)
                {
                    final GpsSample current = samples.get(i);

                    if (ScaledCoordinate.isInBounds(current.latitude, current.longitude))
                    {
                        final double speedRatio = (current.distance / interval) / current.speed;

                        final int timeCutoffMillis = 5000;
                        if ((speedRatio >= 5.0) || ((current.speed <= 0.1) && (current.distance >= 10.0)))
                        {
                            this.spikeActive = true;
                            lockUntilMillis = current.timestamp + timeCutoffMillis;
                        }

                        if (this.spikeActive)
                        {
                            if (speedRatio >= 1.3)
                                lockUntilMillis = current.timestamp + timeCutoffMillis;
                        }

                        if (this.spikeActive)
                        {
                            if (current.timestamp > lockUntilMillis)
                                this.spikeActive = false;
                        }
                    }
                    if (this.spikeActive)
                        current.filtered = true;
                }
            }

            // Write samples.
            for (GpsSample current : samples)
            {
                if (current.filtered)
                        continue;
                if (!ScaledCoordinate.isInBounds(current.latitude, current.longitude))
                    continue;

                // Each unfiltered, in-bounds sample becomes one record passed to the listener; a
                // fix type of 0 also sets the byte at offset 16.
                final RecordBuffer out = new RecordBuffer();
                out.putInt(0, 100);
                out.putInt(12, 1);
                if (current.fixType == 0)
                    out.putByte(16, (byte) 1);

                out.appendLong(1, current.timestamp);
                // NaN coordinates become Integer.MAX_VALUE; other values are rounded from the
                // scaled coordinates.
                final int lat = !Double.isNaN(current.latitude) ? (int) Math.round(current.latitude) : Integer.MAX_VALUE;
                final int lng = !Double.isNaN(current.longitude) ? (int) Math.round(current.longitude) : Integer.MAX_VALUE;
                out.appendIntRange(3, lat, lng);
                out.appendScaledDouble(5, current.altitude);
                out.appendScaledDouble(4, current.speed);
                out.appendScaledDouble(6, current.bearing);
                out.appendInt(30003, current.fixType);
                out.appendScaledDouble(30006, current.precision);

                this.listener.onResult(out);
            }

            // The newest timed sample becomes the head of the next batch, so distance and
            // interpolation continue from it.
            // It has already been written, so it is marked filtered to keep it from being written
            // again.
            samples.clear();
            sample.filtered = true;
            samples.add(sample);
        }
    }

    @Override
    public final void cancel()
    {
        this.cancelled = true;
    }

    @Override
    public final float getProgress()
    {
        return this.progress;
    }

    /**
     * Pairs a file with its start time from readStartTime for sorting.
     */
    static final class TimedFile
    {
        Downloadable file;
        long timestamp;

        public TimedFile(Downloadable file, long timestamp)
        {
            this.file = file;
            this.timestamp = timestamp;
        }
    }

    /**
     * Orders TimedFile objects by ascending start time; any other argument type throws
     * ClassCastException.
     */
    public static final class TimedFileComparator implements Comparator
    {
        @Override
        public final int compare(Object lhs, Object rhs)
        {
            final TimedFile a = (TimedFile) lhs;
            final TimedFile b = (TimedFile) rhs;
            return Long.compare(a.timestamp, b.timestamp);
        }
    }

    /**
     * One GPS reading; a timestamp of Long.MAX_VALUE means it awaits interpolation, and addSample
     * fills distance and bearing relative to the previous in-bounds reading.
     */
    static final class GpsSample
    {
        long timestamp;
        int fixType;
        double latitude;
        double longitude;
        double precision;
        double speed;
        double bearing;
        double altitude;
        boolean filtered;
        double distance;

        /**
         * Placeholder constructor: filtered from the start with all values zero, so it is never
         * written.
         */
        GpsSample()
        {
            filtered = true;
        }

        GpsSample(long timestamp, int fixType, double precision, double latitude, double longitude, double altitude, double speed)
        {
            this.timestamp = timestamp;
            this.fixType = fixType;
            this.precision = precision;
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.speed = speed;
        }
    }
}
