package app.core;

/**
 * Stores each received value as the owner's listener.
 */
final class StateValueSetter implements ResultCallback4 {
    private final DriveFileDownloader.DownloadState owner;

    @Override
    public final void setValue(Object newValue) {
        // A value that is not a Marker throws ClassCastException. null is stored as is.
        this.owner.listener = (Marker) newValue;
    }

    public StateValueSetter(DriveFileDownloader.DownloadState outer) {
        super();
        this.owner = outer;
    }
}
