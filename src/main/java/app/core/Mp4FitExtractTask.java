/*
 * Collects downloadables, pairs MP4 videos with telemetry from one FIT file, and copies the
 * matching files into an output directory. addFile must fill pendingFiles before checkFiles or
 * process reads them. process first maps a UUID read from each MP4's metadata to that file, then
 * decodes the first FIT file with a TelemetryDecoder listener that returns downloadables. If a
 * complete MP4 had a UUID, it copies each complete returned file. currentStream, parser,
 * baseProgress, hasSelected and cancelled are shared with getProgress and cancel, so progress and
 * cancellation can be checked while process runs.
 */
package app.core;

import com.garmin.fit.Decode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class Mp4FitExtractTask extends FileBackedSession
{
    /**
     * Kept in the order addFile was called; checkFiles and process only read it.
     */
    private final ArrayList<Downloadable> pendingFiles = new ArrayList<>();
    private final FileCopier fileCopier;
    private final File outputDir;
    /**
     * Progress reported when no stream is open; process sets it to 0.5 and raises it with each
     * copied file.
     */
    private float baseProgress;
    /**
     * Set once a complete MP4 with a UUID is found; it turns on the copy phase and halves the
     * decode's share of progress.
     */
    private boolean hasSelected;
    /**
     * Volatile so a cancel from another thread is seen by the loops in process.
     */
    private volatile boolean cancelled;
    private Decode parser;
    private CountingInputStream currentStream;

    public Mp4FitExtractTask(AppContext appContext, File file, File outputDir) {
        super(appContext, file);
        this.outputDir = outputDir;
        fileCopier = appContext.getNoopLogger();
    }

    @Override
    public final FormatTask.Presence checkFiles(List<Downloadable> files) {
        FormatTask.Presence presence = FormatTask.Presence.NonePresent;
        // Classifies pendingFiles, not the argument; the argument, if not null, only receives
        // files counted as extra.
        for (Downloadable file : pendingFiles) {
            String fileUrl = file.getUrl();
            String ext2 = null;
            if (fileUrl != null) {
                int index = fileUrl.lastIndexOf('.');
                // index > 0 leaves no extension for names with no dot or only a leading dot, so
                // such files are not counted; "a.mp4" gives index 1 and extension "mp4".
                if (index > 0) {
                    ext2 = fileUrl.substring(index + 1);
                }
            }

            if (ext2 != null) {
                switch (ext2.toUpperCase()) {
                    case "MP4":
                        // Example: MP4 then FIT gives MoreMustBeAdded then MoreCanBeAdded, and a
                        // second FIT then gives ExtraFilesPresent and is added to the list.
                        presence = presence == FormatTask.Presence.NonePresent ? FormatTask.Presence.MoreMustBeAdded : presence;
                        break;
                    case "FIT": {
                        if (presence == FormatTask.Presence.NonePresent || presence == FormatTask.Presence.MoreMustBeAdded) {
                            presence = FormatTask.Presence.MoreCanBeAdded;
                        } else {
                            presence = FormatTask.Presence.ExtraFilesPresent;
                            if (files != null) files.add(file);
                        }
                        break;
                    }
                    default:
                        presence = FormatTask.Presence.ExtraFilesPresent;
                        if (files != null) files.add(file);
                        break;
                }
            }
        }
        return presence;
    }

    @Override
    public final void addFile(Downloadable file) {
        pendingFiles.add(file);
    }

    @Override
    public final void process() throws IOException {
        HashMap<String, Downloadable> uuidMap = new HashMap<>();
        for (Downloadable file : pendingFiles) {
            if (cancelled) break;
            String fileUrl = file.getUrl();
            String ext = null;
            if (fileUrl != null) {
                int index = fileUrl.lastIndexOf('.');
                if (index > 0) {
                    ext = fileUrl.substring(index + 1);
                }
            }

            // A file with no extension is also tried as an MP4 here and as a FIT file in the next
            // loop.
            if (ext == null || ext.toUpperCase().equals("MP4")) {
                String uuid = OverlayRenderer.readUdtaMetadata(file.getFile());
                if (uuid != null) {
                    // The decoder uses this map to match telemetry to a video by UUID; a repeated
                    // UUID keeps the last file.
                    uuidMap.put(uuid, file);
                    if (file.isComplete()) hasSelected = true;
                }
            }
        }

        List<Downloadable> fitDownloadables = new ArrayList<>();
        for (Downloadable file : pendingFiles) {
            if (cancelled) break;
            String fileUrl = file.getUrl();
            String ext = null;
            if (fileUrl != null) {
                int index = fileUrl.lastIndexOf('.');
                if (index > 0) {
                    ext = fileUrl.substring(index + 1);
                }
            }

            if (ext == null || ext.toUpperCase().equals("FIT")) {
                // Only the first FIT or extensionless file is decoded, because of the break.
                fitDownloadables = parseFile(file, uuidMap);
                break;
            }
        }

        if (hasSelected) {
            baseProgress = 0.5f;
            int numComplete = 0;
            for (Downloadable dc : fitDownloadables) {
                if (dc.isComplete()) numComplete++;
            }

            // Math.max keeps the divisor at least 1; with 4 complete files each copy adds 0.125,
            // ending at 1.0.
            float progressChunk = 0.5f / (float) Math.max(1, numComplete);
            for (Downloadable fitDc : fitDownloadables) {
                if (cancelled) return;
                if (fitDc.isComplete()) {
                    try {
                        File destination = new File(outputDir, fitDc.getUrl());
                        // Skips any destination whose name resolves outside outputDir, such as one
                        // with ".." segments.
                        if (isInsideDir(outputDir, destination)) {
                            fileCopier.copy(fitDc.getFile(), destination);
                        }
                    } catch (FileCopier.CopyException e) {
                        e.getMessage();
                    }
                    baseProgress = baseProgress + progressChunk;
                }
            }
        }
    }

    private static boolean isInsideDir(File dir, File target) throws IOException {
        String dirPath = dir.getCanonicalPath();
        // The trailing separator stops "/out" from matching a sibling such as "/output".
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return target.getCanonicalPath().startsWith(dirPath);
    }

    private List<Downloadable> parseFile(Downloadable file, HashMap<String, Downloadable> uuidMap) throws IOException {
        TelemetryDecoder telemetryDecoder = new TelemetryDecoder(this.app.getFileHelper(), uuidMap, listener);
        parser = new Decode();
        Decode fitDecoder = parser;
        fitDecoder.addListener(telemetryDecoder);

        try {
            // The stream counts bytes read against the file length, which getProgress uses.
            currentStream = new CountingInputStream(new BufferedInputStream(
                    new FileInputStream(file.getFile()), 104200), file.getFile().length());
            while (true) {
                Decode p = parser;
                InputStream in = currentStream;
                // Loops over chained FIT files until no bytes remain or cancel is called.
                boolean hasMore = p.bytesAvailable(in);
                if (hasMore && !cancelled) {
                    // Decodes one FIT file of the stream; a chained file follows after nextFile.
                    Decode p2 = parser;
                    p2.read(currentStream);
                    parser.nextFile();
                } else {
                    break;
                }
            }
        } finally {
            if (currentStream != null) {
                try {
                    currentStream.close();
                } catch (IOException unused) {
                }
            }
            // Clearing the field makes getProgress switch to baseProgress.
            currentStream = null;
        }
        return telemetryDecoder.emittedFiles;
    }

    @Override
    public final void cancel() {
        // pause stops a read in progress; the flag stops the loops in process.
        if (parser != null) parser.pause();
        cancelled = true;
    }

    @Override
    public final DeviceList createSettings() {
        // Returns a fixed list of six DeviceInfo entries.
        DeviceList deviceList = new DeviceList();
        deviceList.items.add(new DeviceInfo(100, 502, 1, 0));
        deviceList.items.add(new DeviceInfo(101, 502, 5, 0));
        deviceList.items.add(new DeviceInfo(102, 502, 2, 0));
        deviceList.items.add(new DeviceInfo(103, 502, 3, 0));
        deviceList.items.add(new DeviceInfo(104, 502, 8, 0));
        deviceList.items.add(new DeviceInfo(105, 502, 14, 0));
        return deviceList;
    }

    @Override
    public final float getProgress() {
        // read once; the stream is cleared when parsing ends
        CountingInputStream stream = currentStream;
        if (stream != null) {
            float streamProgress = 0.0F;
            // With a copy phase after it, decoding fills only the first half; 50 of 100 bytes
            // gives 0.25.
            if (hasSelected) {
                if (stream.maxBytes > 0) {
                    streamProgress = (float) stream.bytesRead / (float) stream.maxBytes;
                }
                return 0.5F * streamProgress;
            }
            if (stream.maxBytes > 0) {
                return (float) stream.bytesRead / (float) stream.maxBytes;
            }
        } else {
            return baseProgress;
        }
        return 0.0f;
    }
}
