package app.core;

/**
 * Whether the session store looks for new media of its own (BaseClient.mediaStore). Restoring a
 * backup turns it off, so that the restored files are not taken for new media.
 */
public final class MediaScanState {
    public boolean autoScan = true;
}
