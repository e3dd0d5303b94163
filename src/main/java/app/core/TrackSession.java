package app.core;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A recorded session with its store, statistics and sensor links.
 */
public class TrackSession implements SelectionListener,
        TrackStatistics {

    // Number of instances not yet finalized.
    private static int instanceCount = 0;

    // Handle for the client for methods to be invoked on.
    public final BaseClient owner;

    private final boolean keepAlive;

    // Sets of stream ids keyed by group; also used as the lock for itself.
    private final HashMap<Integer, Set<Integer>> sensorLinks;

    public RecordingSession state;

    // The store opened for recording into the session directory, or null.
    public CacheEntry store;

    // Handle returned when registering with the components.
    private Object syncHandle;

    // The stream id of the resolved device.
    public int threshold;

    final int index;

    // The session record this instance reads and updates.
    public Session2 session;

    // Statistics accumulated over the course of tracking.
    public ParcelReader stats;

    // Buffer receiving the recorded updates.
    final PackageUtil buffer;

    // Cache of recently received sensor samples.
    public final RecordStore sampleTable;

    // The channel map loaded by the last refresh.
    public ChannelMap currentReading;

    // The sensors used to record this session.
    public DeviceRegistry summary;

    // The name of the session.
    public final String label;

    /**
     * Creates the session used to collect sessions.
     */
    public TrackSession(BaseClient owner, RecordingSession state, Session2 session, String name,
                        int user, boolean display) {

        // Keep track of the number of instances.
        TrackSession.instanceCount++;

        // Record the parameters passed in upon entering.
        this.owner = owner;
        this.state = state;
        this.session = session;
        this.label = name;
        this.index = user;

        // Create the state defaults describing the session in its initial state.
        this.store = null;
        this.stats = new ParcelReader();
        this.buffer = new PackageUtil();
        this.sampleTable = new RecordStore();
        this.currentReading = new ChannelMap();
        this.summary = new DeviceRegistry();
        // Integer.MAX_VALUE means no device id has been resolved yet; getStore tests for this
        // value before appending formulas.
        this.threshold = Integer.MAX_VALUE;

        this.keepAlive = display;

        // Create the map used to track the stream id sets.
        this.sensorLinks = new HashMap<>();

        // Assign the session to listen for updates.
        this.session.statistics = this;
    }

    /**
     * Decrements the instance count when the object is finalized.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        --TrackSession.instanceCount;
    }

    //region Public Properties
    /**
     * Creates the session directory and opens a store in it for recording.
     * @return True on success, false if already open, if the directory already
     * exists or could not be created, or if the store could not be opened.
     */
    public final synchronized boolean open() {

        // Check whether the directory has already been opened.
        if (this.store != null) {
            return false;
        }

        // The directory must not exist yet and must be created here.
        File sessionDirectory = new File(this.session.directory);
        // mkdirs runs only when the directory is absent, so open succeeds only on a fresh
        // directory. An existing session directory makes it return false.
        if (sessionDirectory.exists() || !sessionDirectory.mkdirs()) {
            return false;
        }

        // Create a store and open it on the session directory.
        this.store = this.owner.getSettings().createCacheEntry();
        if (!this.store.loadTrack(this.session.directory, true)) {
            // Resetting to null keeps the guard above and getStore from treating a failed store as
            // open. A retry still fails at the exists check because the directory was created.
            this.store = null;
            return false;
        }

        // Open up the buffer reading out of the sensors.
        this.buffer.open();

        // Register the session with the components.
        this.syncHandle = this.owner.components.getStatus(this);

        return true;
    }

    /**
     * Replaces the session's device list, refreshes the summary and saves the session.
     * @param devices The devices used to record the session. May be null.
     */
    public final synchronized void applyConfig(DeviceList devices) {

        // Copy over the devices used to capture the session and mark it as dirty.
        Session2 session = this.session;
        DeviceList config = session.devices;
        config.items.clear();
        if (devices != null) {
            config.items.addAll(devices.items);
        }
        session.dirty = true;

        // Update the summary block to reflect the changes of the sensor types being represented.
        this.updateSummary(null);

        // Store the resolved device index and push the updates to disk.
        session = this.session;
        int threshold = this.threshold;
        // The session is marked dirty only when the index actually changes, but it is saved
        // regardless.
        if (session.primaryGpsDeviceIndex != threshold) {
            session.primaryGpsDeviceIndex = threshold;
            session.dirty = true;
        }
        this.session.save();

        ChannelFormulas.appendFormulas(this.store, this.summary);
    }

    /**
     * Closes the session and any open buffers. Depending on the distance
     * recorded, the directory may be deleted.
     * @param level Whether the directory should be kept regardless of the distance.
     */
    public final synchronized void close(boolean level) {

        // Check whether the store is currently open.
        if (this.store == null) {
            return;
        }

        // Update the session from its source and persist it to disk.
        this.session.updateFromSource();
        this.session.save();

        // Close the buffer and unregister the session before disposing of the chache.
        this.owner.components.release(this.syncHandle);
        this.syncHandle = null;
        this.buffer.close();
        this.store.close();
        // With the store nulled, later getStore calls open the directory read-only through the
        // cache instead.
        this.store = null;

        // Check if the session should be deleted. Sessions without a source, with a positive
        // distance, or kept by the caller remain.
        boolean retain = this.session.statistics == null || this.session.statistics.getDistance() > 0.0;
        if (!retain && !level) {
            FileUtils2.delete(new File(this.session.directory), true, false);
        }
    }

    /**
     * Reloads the summary and the current channel map from the session's store.
     */
    public final synchronized void refresh() {

        // Load the entries from the store and update the maintained summary.
        CacheEntry store = this.getStore();
        // The store is either the one open for recording or a cached read-only one. When neither
        // can be opened, the summary and reading stay unchanged.
        if (store != null) {
            this.updateSummary(store.getSnapshot());
            ChannelFormulas.appendFormulas(store, this.summary);
            this.currentReading = store.getSnapshot();
        }
    }

    /**
     * Returns the open store, a cached one, or opens the session directory for reading and
     * caches it. Returns null if nothing could be opened.
     */
    public final synchronized CacheEntry getStore() {

        // Check if the store was already opened for recording.
        if (this.store != null) {
            return this.store;
        }

        // Check if a cached store exists for this session.
        CacheEntry opened = this.state.cache.get(this.session.index);
        if (opened == null) {

            // If it doesn't, create it and load data.
            opened = this.owner.getSettings().createCacheEntry();
            // Without the native library there is no engine, so no data, as when loading fails.
            if (opened == null) return null;
            boolean hasData = opened.loadTrack(this.session.directory, false);
            if (hasData) {
                this.state.cache.put(this.session.index, opened);

                // Check whether a device id has been resolved.
                if (this.threshold != Integer.MAX_VALUE) {
                    ChannelFormulas.appendFormulas(opened, this.summary);
                }
            }

            // If no data exists, return null.
            if (hasData) {
            } else {
                return null;
            }
        }

        return opened;
    }

    /**
     * Rebuilds the summary from the session's devices and the given channel map.
     */
    private void updateSummary(ChannelMap map) {

        // Clearing first ensures that devices from an earlier config do not survive into the new
        // summary.
        this.summary.clear();
        this.summary.addDevices(this.session.devices);
        if (map != null) {
            this.summary.assignIds(map);
        }

        // Cache the resolved device stream id.
        this.threshold = this.summary.resolveId(DeviceInfo.TYPE_1);
    }

    /**
     * Retrieves the mean of statistics 9 and 11, or NaN if they aren't valid.
     */
    public final double getAverageA() {

        // Make sure both values are valid.
        double left = this.stats.values.getDouble(9);
        double right = this.stats.values.getDouble(11);
        if (!ScaledCoordinate.isValid(left, right)) {
            return Double.NaN;
        }
        // Worked example: statistics 4.0 and 6.0 give 5.0.
        return (left + right) / 2.0;
    }

    /**
     * Retrieves the mean of statistics 10 and 12, or NaN if they aren't valid.
     */
    public final double getAverageB() {

        // Make sure both values are valid.
        double left = this.stats.values.getDouble(10);
        double right = this.stats.values.getDouble(12);
        if (!ScaledCoordinate.isValid(left, right)) {
            return Double.NaN;
        }
        // Worked example: statistics 4.0 and 6.0 give 5.0.
        return (left + right) / 2.0;
    }

    /**
     * Forwards a record request for this session to the components.
     */
    public final Task<DataSeries> requestRecord(String filename, String path, double longitude,
                                                double latitude, double altitude, String lon, double lat, String id,
                                                double alt, int image, boolean duration, Signal events) {
        return this.owner.components.uploadMedia(this, filename, path, longitude, latitude, altitude, lon, lat, id, alt, image, duration, events);
    }

    /**
     * Whether the cached bucket for the stream id has a positive status (30003).
     */
    public final boolean hasValue(int id) {

        // Check if an entry exists for the selected stream id.
        ValueCache cache = this.sampleTable.getBucket(id);
        if (cache != null) {

            // Check if the cache has a status to be reported.
            int result = cache.getInt(30003);
            // Integer.MAX_VALUE is treated as an unset status and does not count as positive here.
            if (result != Integer.MAX_VALUE && result > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns value 30002 of the stream id's bucket if its status is positive, else 0.
     */
    public final int getValueFor(int id) {

        // Check if an entry exists for the selected stream id.
        ValueCache cache = this.sampleTable.getBucket(id);
        if (cache != null) {

            // Check if the cache has a status to be reported.
            int status = cache.getInt(30003);
            int value = cache.getInt(30002);
            if (status != Integer.MAX_VALUE && status > 0) {
                return value;
            }
        }

        return 0;
    }
    //endregion

    // region SELECTION LISTENER METHODS
    /**
     * Callback invoked when the selected stream ids change. The ids are stored in group 5.
     * @param flags Flags describing the data types coming into the input streams.
     * @param keys The selected stream ids.
     */
    @Override
    public final void onSelectionChanged(int flags, Set<Integer> keys) {

        // The map is the lock for itself, shared with isLinked, so readers never see the set half
        // replaced.
        synchronized (this.sensorLinks) {

            // Locate the existing set of group 5.
            Set<Integer> featured = this.sensorLinks.get(5);
            if (featured == null) {

                // Create a new set and put it in the map.
                featured = new HashSet<>();
                this.sensorLinks.put(5, featured);
            }

            // Replace the contents of the set.
            featured.clear();
            // The keys are copied into a set this class owns, so later changes to the caller's set
            // do not show up. A null keys throws NullPointerException.
            featured.addAll(keys);
        }
    }
    // endregion

    // region SENSOR LISTENER METHODS
    /**
     * Callback invoked when sensor data is entering the application.
     * @param update The point received from the buffer.
     */
    @Override
    public final void onResult(RecordBuffer update) {

        // Cache the values in case their values may be queried later.
        this.sampleTable.add(update);

        // Record the update only if byte 16 is zero.
        boolean reset = update.byteBuffer.get(16) != 0;
        if (!reset) { this.buffer.record(update);}
    }

    /**
     * The store has taken a fix of the resolved device and given its time (and what it derives),
     * and the laps that it closed are in: the lap figures follow it.
     */
    final void onRecorded() {

        // Pass the cached bucket on to the tracker.
        ValueCache cache = this.sampleTable.getBucket(this.threshold);
        CountedTracker syncTask = this.state.state.tracker;
        if (syncTask != null) {
            if (cache != null) {
                // The bucket is passed only when a tracker is set and a bucket exists for the
                // id.
                syncTask.setValue(this.session.index, cache);
            }
        }
    }

    /**
     * Adds a media record for messages with a file, then saves the session.
     * @param message The message that was received by the stack.
     */
    @Override
    public final void onFailure(MessageEvent message) {

        // Check if the message has a file associated with it.
        Session2 associate = this.session;
        // Messages without a file add no record, but the session is still saved.
        if (message.filename != null) {

            // Add a record for the file to the session.
            ProgramItem record = new ProgramItem(associate, message, true);
            associate.addVideo(record);
        }

        // Write any changes committed to file.
        this.session.save();
    }
    //endregion

    //region TIMER LISTENER METHODS
    /**
     * Retrieves the start time from the statistics.
     */
    @Override
    public final long getStartTime() {

        return this.stats.values.getLongAt(1);
    }
    //endregion

    //region TRACKING FILTER METHODS
    /**
     * Retrieves the session's start timestamp plus statistic 2, or Long.MAX_VALUE if the
     * session has no start timestamp.
     */
    @Override
    public final long getLatestTimestamp() {

        Session2 session = this.session;
        double distance = this.stats.values.getDouble(2);
        // NaN is read as 0, so an unknown statistic 2 adds nothing to the start timestamp.
        if (Double.isNaN(distance)) distance = 0.0;
        long sessionTime;

        // Check if the session has a start timestamp.
        if (session.startTimestamp != Long.MAX_VALUE && !Double.isNaN(distance)) {

            long startTime = session.startTimestamp;
            sessionTime = startTime + UnitTable.encodeLong(distance);
        }

        // Otherwise report Long.MAX_VALUE.
        else {
            sessionTime = Long.MAX_VALUE;
        }

        return sessionTime;
    }

    /**
     * Retrieves the accumulated distance, or 0 if it's unknown.
     */
    @Override
    public final double getDistance() {
        double distance = this.stats.values.getDouble(2);
        return !Double.isNaN(distance) ? distance : 0.0;
    }

    /**
     * Retrieves the average speed, or 0 if it's unknown.
     */
    @Override
    public final double getAverageSpeed() {
        double avgSpeed = this.stats.values.getDouble(3);
        return !Double.isNaN(avgSpeed) ? avgSpeed : 0.0;
    }

    /**
     * Retrieves statistic 4 (0 if unset) plus the total of the linked media records.
     */
    @Override
    public final long getElapsedTime() {

        // Sum up the linked media records.
        long startTime = this.sumCompleteBytes();

        // Only add statistic 4 if it's set.
        long elapsedTime = this.stats.values.getLongAt(4);
        // Long.MAX_VALUE marks statistic 4 as unset. Worked example: a media total of 500 plus
        // statistic 4 of 1200 gives 1700.
        if (elapsedTime == Long.MAX_VALUE) return startTime;
        else return startTime + elapsedTime;
    }

    /**
     * Sums the sizes of the session's linked media records.
     */
    public final long sumCompleteBytes() {
        Session2 session = this.session;

        long totalBytes = 0;
        // Records that are not linked are skipped; a session with no media gives 0.
        for (ProgramItem video : session.videos) {
            if (video.isLinked) totalBytes += video.fileSize;
        }
        return totalBytes;
    }

    /**
     * Counts the session's linked media records.
     */
    public final int countComplete() {
        Session2 session = this.session;

        int totalFiles = 0;
        for (ProgramItem video : session.videos) {
            if (video.isLinked) totalFiles += 1;
        }
        return totalFiles;
    }

    /**
     * Retrieves the maximum speed statistic.
     */
    @Override
    public final double getMaxSpeed() {
        return this.stats.values.getDouble(5);
    }

    /**
     * Retrieves the altitude statistic.
     */
    @Override
    public final double getAltitude() {
        return this.stats.values.getDouble(6);
    }

    /**
     * Builds a Session from the state and the laps stored for this session's index.
     */
    @Override
    public final Session getLocation() {

        LapState state = this.state.state;
        LapState source = this.state.state;
        int user = this.session.index;
        List<Lap> results;
        // Non-negative indices read from the lap holder. Negative indices rebuild the lap table
        // first and read from it.
        if (user >= 0) {
            results = source.lapHolder.byOrder.get(user, null);
        } else {
            LapTable source2 = source.lapTable;
            source2.buildLaps();
            results = source2.laps.byOrder.get(user, null);
        }
        // When no laps exist for the index, get returns null, and the Session is built with null
        // laps.
        return new Session(state, results);
    }
    // endregion

    /**
     * Whether the id set of the given group contains the given id.
     *
     * @param device The group of the set.
     * @param type The id to look for.
     */
    public final boolean isLinked(int device, int type) {
        // This uses the same lock as onSelectionChanged. An unknown group yields false.
        synchronized (this.sensorLinks) {
            Set<Integer> streams = this.sensorLinks.get(device);
            if (streams != null) {
                return streams.contains(type);
            } else return false;
        }
    }
}
