package app.core;

import java.io.File;

/**
 * Brings one picked file into the import's input folder (a copy, or a download from its source)
 * on the import worker, before the format task runs.
 */
public final class ImportedFile implements CacheTask {
    /**
     * The picked file; its progress is the copy's progress.
     */
    public final Downloadable progress;
    private final File target;
    public volatile boolean completed;
    public volatile Exception exception;
    public volatile boolean cancelled;

    public ImportedFile(Downloadable file, File target) {
        this.progress = file;
        this.target = target;
    }

    @Override
    public final void run(CacheTask.CacheTaskCallback callback) {
        try {
            if (!this.cancelled) {
                this.progress.install(this.target);
            }
        } catch (Exception e) {
            this.exception = e;
        } finally {
            this.completed = true;
        }
    }

    @Override
    public final void cancel() {
        this.cancelled = true;
        this.progress.cancel();
    }

    @Override
    public final boolean isCancelled() {
        return this.cancelled;
    }
}
