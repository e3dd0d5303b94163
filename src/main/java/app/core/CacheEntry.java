package app.core;

/**
 * The session data engine: tracks, laps, routes and channel snapshots of one session store. Its
 * implementation is NativeEngine, over the native library; without that library there is none.
 */
public abstract class CacheEntry {

    public abstract boolean loadTrack(String p1, boolean p2);

    public abstract void close();

    public abstract void setSegment(int p1, int p2, int p3, int p4, int p5);

    public abstract void addLap(int p1, int p2, int p3, String p4, int p5, boolean p6);

    public abstract void reset();

    public abstract RecordBuffer computeRoute(RecordBuffer p1, boolean p2);

    public abstract void setDevice(Device device);

    public abstract ItemList2 getStatus();

    public abstract void setMode(int dateFormatCode);

    public abstract void configure(int p1, Update p2);

    public abstract DataSeries createSession(String p1, String p2, double p3, double p4, double p5, String p6, double p7, String p8, double p9, int p10, boolean p11, Device device);

    public abstract ChannelMap getSnapshot();

    public abstract double estimate(int p1, int p2, int p3, int p4, double p5);

    public abstract boolean validate(String p1, int p2, int p3, int p4);

    public abstract String describe(int p1, int p2, int p3);

    public abstract RecordBuffer fetchRoute(int p1);

    public abstract RecordBuffer buildRoute(String p1, String p2, double p3, double p4, Device device);
}
