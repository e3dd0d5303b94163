package app.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Imports video files without a session: the complete MP4 and MOV files are copied into the
 * video folder.
 */
public final class VideoOnlyTask implements FormatTask {
    private final FileCopier fileCopier;
    private final File outputDir;
    private final List<Downloadable> files = new ArrayList<>();
    private volatile boolean cancelled;
    private volatile float progress;

    public VideoOnlyTask(AppContext context, File outputDir) {
        this.fileCopier = context.getNoopLogger();
        this.outputDir = outputDir;
    }

    private static boolean isVideo(Downloadable file) {
        String url = file.getUrl();
        int i = url == null ? -1 : url.lastIndexOf('.');
        String ext = i > 0 ? url.substring(i + 1).toUpperCase(Locale.US) : "";
        return ext.equals("MP4") || ext.equals("MOV");
    }

    /**
     * Videos can always be added to; any other file is an extra.
     */
    @Override
    public final Presence checkFiles(List<Downloadable> output) {
        Presence presence = Presence.NonePresent;
        for (Downloadable file : this.files) {
            if (isVideo(file)) {
                if (presence == Presence.NonePresent) {
                    presence = Presence.MoreCanBeAdded;
                }
            } else {
                presence = Presence.ExtraFilesPresent;
                if (output != null) {
                    output.add(file);
                }
            }
        }
        return presence;
    }

    @Override
    public final void addFile(Downloadable file) {
        this.files.add(file);
    }

    @Override
    public final boolean open() {
        return this.outputDir != null && (this.outputDir.isDirectory() || this.outputDir.mkdirs());
    }

    /**
     * A file that fails to copy is left out; the others are still copied.
     */
    @Override
    public final void process() {
        List<Downloadable> videos = new ArrayList<>();
        for (Downloadable file : this.files) {
            if (isVideo(file) && file.isComplete()) {
                videos.add(file);
            }
        }
        int done = 0;
        for (Downloadable file : videos) {
            if (this.cancelled) {
                return;
            }
            try {
                this.fileCopier.copy(file.getFile(), new File(this.outputDir, file.getUrl()));
            } catch (FileCopier.CopyException e) {
                e.getMessage();
            }
            done++;
            this.progress = (float) done / videos.size();
        }
    }

    @Override
    public final void close() {
    }

    @Override
    public final void cancel() {
        this.cancelled = true;
    }

    @Override
    public final float getProgress() {
        return this.progress;
    }

    @Override
    public final State getState() {
        return State.VideoOnly;
    }
}
