package app.core;

/**
 * Values that the device links share.
 */
public final class Constants {
    private Constants() {
    }

    /**
     * Field 0 of the GPS receiver's records (GpsDataParser): no stream id, the value that a new
     * RecordBuffer holds there; the connection hands them on as its device's.
     */
    public static final int SAMPLE_INTERVAL = Integer.MAX_VALUE;
}
