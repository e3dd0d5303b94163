package app.core;

/**
 * One export of the export queue, run by the queue's worker thread. When it ends, the queue takes
 * its status, the time at which the output was split (Long.MAX_VALUE when it was not) and the
 * format of the video written (None for data files).
 */
public abstract class ExportBase implements CacheTask {
    public enum ExportStatus {
        Pending,
        Ok,
        OkSplit,
        Cancelled,
        ErrorGeneral,
        ErrorIO,
        ErrorNoData,
        ErrorCodec,
        ErrorProcessDied,
    }

    public abstract ExportStatus getStatus();

    public abstract long getFinishTime();

    public abstract VideoFormat getVideoFormat();
}
