/*
 * Locates the GPS metadata track inside MP4 files and estimates when each recording started. It
 * also serves as a FileStore that maps a root, a data and an http directory to the named
 * subdirectories the rest of the program uses. The static helpers form a chain: findGpsTrack picks
 * the track, readStartTime builds its SampleTable, and findStartOffset walks the first samples,
 * using parseGpsTime to turn a GPSU entry into epoch milliseconds. GpsTrackExtractor reuses
 * findGpsTrack and the three parse helpers for every sample. Long.MAX_VALUE is the shared marker
 * for a time with no value.
 */
package app.core;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ExportLocations implements FileStore
{
    private File rootDir;
    private File dataDir;
    private File httpDir;
    private File sourceFile;
    private File targetFile;
    private boolean sessionMode;
    private boolean proMode;
    private int partIndex;
    /**
     * Fixed at construction as root/exports; unlike sessions, json and input, the constructor does
     * not create this folder on disk.
     */
    private File exportsDir;

    /**
     * Leaves every field unset; getId dereferences rootDir, so it throws NullPointerException on
     * an instance built this way.
     */
    public ExportLocations()
    {
    }

    /**
     * Returns the recording start in epoch milliseconds. It returns Long.MAX_VALUE when the file
     * can't be opened, has no matching metadata track or yields no usable GPS time, so callers
     * such as GpsTrackExtractor.process test for that value instead of catching exceptions.
     */
    public static long readStartTime(File file)
    {
        long timestamp = Long.MAX_VALUE;
        try
        {
            final Mp4File mp4File = new Mp4File(file);
            final Mp4File.Box trak = findGpsTrack(mp4File);
            // Thrown only to reach the catch below, so a missing track ends with the same sentinel
            // as a read error.
            if (trak == null)
                throw new IOException("GPMF track not found");
            timestamp = findStartOffset(mp4File, new SampleTable(mp4File, trak));
        }
        catch (IOException e)
        {
            // Unreadable or unsupported file: no start time.
        }
        return timestamp;
    }

    /**
     * Estimates the start by subtracting each GPS stream's local clock position from its GPS time
     * and keeping the smallest result. Example: a reference tick of 1000, a stream tick of 3000
     * and a GPSU time T give T - 2000, the GPS time that the reference tick corresponds to.
     */
    private static long findStartOffset(Mp4File mp4File, SampleTable gpmfStream) throws IOException
    {
        long timestamp = Long.MAX_VALUE;
        long tickOffset = Long.MAX_VALUE;
        long gpsOffset = Long.MAX_VALUE;
        // Set when the first parsed sample has no TICK; from then on both the reference and each
        // stream use the container sample time in milliseconds, so the two clocks never mix.
        boolean sampleTimeActive = false;

        {
            int sampleCount = 0;
            for (SampleTable.Sample sample : gpmfStream.samples)
            {
                final GpmfKlv klv = GpmfKlv.parse(sample.readData(mp4File));
                if (klv != null)
                {
                    // Only the first sample that parses supplies the reference; tickOffset is
                    // never Long.MAX_VALUE after this block, so later samples skip it.
                    if (tickOffset == Long.MAX_VALUE)
                    {
                        // Use the first 'TICK' node as a reference.
                        GpmfKlv.GpmfKlvEntry tickNode = klv.root.child;
                        while ((tickNode != null) && !tickNode.key.equals("TICK"))
                            tickNode = tickNode.sibling;
                        if ((tickNode != null) && tickNode.isNumeric())
                            tickOffset = Math.round(tickNode.getDoubleAt(0, 0));
                        else
                            tickOffset = Long.MAX_VALUE;
                        if (tickOffset == Long.MAX_VALUE)
                        {
                            // Example: a sample at 0.5 s gives 500.
                            tickOffset = Math.round(sample.time * 1000.0);
                            sampleTimeActive = true;
                        }
                    }

                    // Samples without a GPS5 stream still count toward the 20-sample limit but
                    // give no estimate.
                    final GpmfColumns columnInfo = GpmfColumns.findStream(klv, "GPS (Lat., Long., Alt., 2D speed, 3D speed)", "GPS5");
                    if (columnInfo != null)
                    {
                        long streamTicks = Long.MAX_VALUE;
                        if (sampleTimeActive)
                            streamTicks = Math.round(sample.time * 1000.0);
                        else
                        {
                            // In tick mode the stream's own TICK is looked up under its device
                            // node; if it is absent, streamTicks stays Long.MAX_VALUE and the
                            // check below skips this sample.
                            GpmfKlv.GpmfKlvEntry tickSteamNode = columnInfo.deviceNode.child;
                            while ((tickSteamNode != null) && !tickSteamNode.key.equals("TICK"))
                                tickSteamNode = tickSteamNode.sibling;
                            if ((tickSteamNode != null) && tickSteamNode.isNumeric())
                                streamTicks = Math.round(tickSteamNode.getDoubleAt(0, 0));
                        }

                        final long gpsTime = ExportLocations.parseGpsTime(columnInfo.deviceNode);
                        if ((gpsTime != Long.MAX_VALUE) && (streamTicks != Long.MAX_VALUE) && (tickOffset != Long.MAX_VALUE))
                        {
                            final long localTime = streamTicks - tickOffset;
                            gpsOffset = gpsTime - localTime;
                            // The earliest estimate across the scanned samples wins.
                            if ((timestamp == Long.MAX_VALUE) || (timestamp > gpsOffset))
                                timestamp = gpsOffset;
                        }
                    }
                }

                sampleCount++;
                // Caps the scan at the first 20 samples, parsed or not, so reading a start time
                // touches at most 20 samples whatever the file length.
                if (sampleCount >= 20)
                    break;
            }
        }

        return timestamp;
    }

    /**
     * Finds the direct child of the device node keyed GPSU and parses its string with
     * GpmfKlv.dateFormat into epoch milliseconds. A missing entry, a type other than 'U', a null
     * string or a parse failure all give Long.MAX_VALUE.
     */
    public static long parseGpsTime(GpmfKlv.GpmfKlvEntry deviceNode)
    {
        long timeOffset = Long.MAX_VALUE;
        try
        {
            GpmfKlv.GpmfKlvEntry entry = deviceNode.child;
            while ((entry != null) && !entry.key.equals("GPSU"))
                entry = entry.sibling;
            if ((entry != null) && (entry.type == 'U'))
            {
                final String s = entry.getString(0);
                final Date d = (s != null) ? GpmfKlv.dateFormat.parse(s) : null;
                if (d != null)
                    timeOffset = d.getTime();
            }
        }
        catch (ParseException e)
        {
            /* ignore */
        }
        return timeOffset;
    }

    /**
     * Returns the first numeric value of the GPSF child truncated to int, or 0 when there is none;
     * GpsTrackExtractor sets an extra flag in its records for fix type 0.
     */
    public static int parseGpsFix(GpmfKlv.GpmfKlvEntry deviceNode)
    {
        GpmfKlv.GpmfKlvEntry fixEntry = deviceNode.child;
        while ((fixEntry != null) && !fixEntry.key.equals("GPSF"))
            fixEntry = fixEntry.sibling;
        return ((fixEntry != null) && fixEntry.isNumeric()) ? (int) fixEntry.getDoubleAt(0, 0) : 0;
    }

    /**
     * Returns the GPSP child value divided by 100, so 250 becomes 2.5, or NaN when the entry is
     * missing or not numeric.
     */
    public static double parseGpsPrecision(GpmfKlv.GpmfKlvEntry deviceNode)
    {
        GpmfKlv.GpmfKlvEntry precisionEntry = deviceNode.child;
        while ((precisionEntry != null) && !precisionEntry.key.equals("GPSP"))
            precisionEntry = precisionEntry.sibling;
        return ((precisionEntry != null) && precisionEntry.isNumeric()) ? precisionEntry.getDoubleAt(0, 0) / 100.0 : Double.NaN;
    }

    /**
     * Returns the first moov/trak whose first mdia/hdlr payload has 'mhlr' at bytes 4 to 7, 'meta'
     * at bytes 8 to 11 and, from byte 24, a name starting with the metadata handler prefix.
     * Returns null when no track matches.
     */
    public static Mp4File.Box findGpsTrack(Mp4File mp4File) throws IOException
    {
        for (Mp4File.Box trak : mp4File.root.findAll("moov/trak"))
        {
            String smhd = null;
            String subtype = null;
            String hdlr = null;

            // Skip tracks that are not 'mhlr/meta/GoPro MET'
            {
                Mp4File.Box mdiaHdlr = null;

                final List<Mp4File.Box> l = trak.findAll("mdia/hdlr");
                if (l.size() > 0)
                    mdiaHdlr = l.get(0);

                if (mdiaHdlr == null)
                    continue;

                final byte[] b = mdiaHdlr.readBytes(mp4File);
                // Payloads shorter than 12 bytes are skipped rather than rejected, so one odd
                // track does not stop the search.
                if (b.length < 12)
                    continue;

                if (b.length < 8) throw new IOException("Invalid data length");
                // These two four-byte fields are decoded with the platform default charset, while
                // the name uses UTF-8.
                smhd = new String(b, 4, 4);

                if (b.length < 12) throw new IOException("Invalid data length");
                subtype = new String(b, 8, 4);

                // Payloads of 24 bytes or fewer get an empty name and so never match.
                hdlr = b.length > 24 ? new String(b, 24, b.length - 24, java.nio.charset.StandardCharsets.UTF_8) : "";
            }

            final boolean gpsTrack = smhd.equals("mhlr") && subtype.equals("meta") && hdlr.startsWith("GoPro MET");
            if (gpsTrack)
                return trak;
        }
        return null;
    }

    /**
     * Stores the paths and flags, fixes exportsDir, then makes sure the root, sessions, json and
     * input directories exist. A failed mkdirs does not stop construction, so callers can't assume
     * the folders were created.
     */
    public ExportLocations(File rootDir, File dataDir, File httpDir, File sourceFile, File targetFile, boolean sessionMode, boolean proMode, int partIndex)
    {
        this.rootDir = rootDir;
        this.dataDir = dataDir;
        this.httpDir = httpDir;
        this.sourceFile = sourceFile;
        this.targetFile = targetFile;
        this.sessionMode = sessionMode;
        this.proMode = proMode;
        this.partIndex = partIndex;

        this.exportsDir = new File(this.rootDir, "exports");
        File dir = null;

        // Root location.
        dir = this.rootDir;
        // Only the root is null-checked; the other folders use new File(rootDir, name), which
        // resolves the name against the working directory when the parent is null.
        if (dir != null)
        {
            if (!dir.isDirectory() && !dir.mkdirs())
            {
                dir.getAbsolutePath();
            }
        }

        // Sessions location.
        dir = new File(this.rootDir, "sessions");
        if (!dir.isDirectory() && !dir.mkdirs())
            dir.getAbsolutePath();

        // JSON location.
        dir = new File(this.rootDir, "json");
        if (!dir.isDirectory() && !dir.mkdirs())
            dir.getAbsolutePath();

        // Input location.
        dir = new File(this.rootDir, "input");
        if (!dir.isDirectory() && !dir.mkdirs())
            dir.getAbsolutePath();
    }

    /**
     * Builds a display title from preference strings chosen by mode: session first, then pro, then
     * the default. In session mode a partIndex above 0 adds the one-based part number, so
     * partIndex 1 gives " 2". With freeSpace, a preference string serves as the format pattern for
     * the formatted free space of rootDir, wrapped in parentheses.
     */
    @Override
    public String describe(AppContext ctx, boolean freeSpace)
    {
        String title;
        if (this.sessionMode)
        {
            title = ctx.getPrefs().getString(10, 701, "");
            if (this.partIndex > 0)
                title += String.format(Locale.US, " %d", this.partIndex + 1);
        }
        else if (this.proMode)
            title = ctx.getPrefs().getString(10, 702, "");
        else
            title = ctx.getPrefs().getString(10, 703, "");

        if (freeSpace)
        {
            title += " (";
            title += String.format(ctx.getPrefs().getString(10, 704, ""), ctx.getLocaleFormatter().formatSize(this.rootDir.getFreeSpace()));
            title += ")";
        }

        return title;
    }

    @Override
    public String getSourcePath()
    {
        // Returns an empty string rather than null when no source file was given.
        return (this.sourceFile != null) ? this.sourceFile.getAbsolutePath() : "";
    }

    @Override
    public String getId()
    {
        // The absolute root path doubles as this store's identifier.
        return this.rootDir.getAbsolutePath();
    }

    @Override
    public File getSourceFile()
    {
        return this.sourceFile;
    }

    @Override
    public File getTargetFile()
    {
        return this.targetFile;
    }

    @Override
    public boolean isSessionMode()
    {
        return this.sessionMode;
    }

    @Override
    public boolean supportsPause()
    {
        return false;
    }

    @Override
    public boolean supportsCancel()
    {
        return true;
    }

    @Override
    public File getVideoThumbnailsDir()
    {
        // Each directory getter builds a new File on every call and does not create it; these use
        // dataDir, while logs, json, sessions, input and examples use rootDir.
        return new File(this.dataDir, "video_thumbnails");
    }

    @Override
    public File getImportDir()
    {
        return new File(this.dataDir, "import");
    }

    @Override
    public File getSharedFilesDir()
    {
        return new File(this.dataDir, "shared_files");
    }

    @Override
    public File getUnfinishedExportDir()
    {
        return new File(this.dataDir, "unfinished_export");
    }

    @Override
    public File getTempZipDir()
    {
        return new File(this.dataDir, "temp-zip");
    }

    @Override
    public File getLogsDir()
    {
        return new File(this.rootDir, "logs");
    }

    @Override
    public File getExportsDir()
    {
        return this.exportsDir;
    }

    @Override
    public File getJsonDir()
    {
        return new File(this.rootDir, "json");
    }

    @Override
    public File getDownloadDir()
    {
        return new File(this.dataDir, "download");
    }

    @Override
    public File getHttpDir()
    {
        // Note the extra level: the result is httpDir/http, not httpDir itself.
        return new File(this.httpDir, "http");
    }

    @Override
    public File getSessionsDir()
    {
        return new File(this.rootDir, "sessions");
    }

    @Override
    public File getInputDir()
    {
        return new File(this.rootDir, "input");
    }

    @Override
    public File getExamplesDir()
    {
        return new File(this.rootDir, "examples");
    }
}
