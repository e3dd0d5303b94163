package app.core;

import android.annotation.TargetApi;
import android.os.Build;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Container for the data type objects and data sources of a session.
 * </p>
 */
public final class SessionData {

    private final BaseRequest owner;

    /**
     * Keyed by each data type's own class, so a session holds at most one instance per class.
     */
    private final Map<Class<? extends AnalyticsParams>, AnalyticsParams> dataTypes;

    /** List of data sources for session. */
    private final List<DataSource> dataSources;

    private long startTimeMillis;

    /**
     * Zero means start() reads the clock instead of using this value.
     */
    private long timeOverrideMillis;

    /** Start time from the clock's elapsed realtime. */
    private long startElapsedRealtime;

    private final Clock clock;
    private long timeoutMillis;
    private long maxAgeMillis;

    private boolean started;

    private boolean initialized;

    /**
     * Clones internal structures so modifications won't affect either version.
     *
     * @param original non-null SessionData object.
     */
    private SessionData(SessionData original) {
        // Owner and clock are shared with the original; only the containers and the data types are
        // duplicated.
        owner = original.owner;
        clock = original.clock;
        startTimeMillis = original.startTimeMillis;
        timeOverrideMillis = original.timeOverrideMillis;
        startElapsedRealtime = original.startElapsedRealtime;
        timeoutMillis = original.timeoutMillis;
        maxAgeMillis = original.maxAgeMillis;

        // New list holding the same DataSource references, so adding to or removing from either
        // list does not affect the other.
        dataSources = new ArrayList<>(original.dataSources);

        dataTypes = new HashMap<>(original.dataTypes.size());

        // Each data type is rebuilt through its no-argument constructor and filled by copyTo, so
        // the two sessions never share a params object.
        for (Map.Entry<Class<? extends AnalyticsParams>, AnalyticsParams> entry : original.dataTypes.entrySet()) {
            AnalyticsParams newObject = newDataType(entry.getKey());
            entry.getValue().copyTo(newObject);
            dataTypes.put(entry.getKey(), newObject);
        }
    }

    SessionData(BaseRequest owner, Clock clock) {
        Preconditions.checkNotNull(owner);
        Preconditions.checkNotNull(clock);

        this.owner = owner;
        this.clock = clock;
        // 1800000 ms is 30 minutes; 3024000000 ms is 35 days.
        this.timeoutMillis = 1800000L;
        this.maxAgeMillis = 3024000000L;
        dataTypes = new HashMap<>();
        dataSources = new ArrayList<>();
    }

    /**
     * Copies this SessionData object into a new SessionData object.
     *
     * @return a copy (not a reference) of this object.
     */
    public SessionData copy() {
        return new SessionData(this);
    }

    /**
     * Adds data type to the SessionData object.
     *
     * @param dataType non-null data type object.
     * @throws IllegalArgumentException if the data type's class does not directly extend AnalyticsParams
     */
    public void addDataType(AnalyticsParams dataType) {
        Preconditions.checkNotNull(dataType);
        Class<? extends AnalyticsParams> clazz = dataType.getClass();
        // Only direct subclasses are accepted, so a subclass of a subclass throws rather than
        // being stored under a second key.
        if (clazz.getSuperclass() != AnalyticsParams.class) {
            throw new IllegalArgumentException();
        }
        // The argument's values are copied into the stored instance; the caller's object is not
        // kept, and later changes to it are not seen here.
        dataType.copyTo(getOrCreateDataType(clazz));
    }

    /**
     * Finds a data type by class.
     *
     * @param type class object to find
     * @param <T> type of class to find
     * @return datatype if present; null if not found
     */
    public <T extends AnalyticsParams> T findDataType(Class<T> type) {
        // Returns null when the class was never added; values are always created by
        // newDataType(type) under the key type.
        return (T) dataTypes.get(type);
    }

    /**
     * Gets a datatype or creates a new datatype.
     *
     * @param type class object to find
     * @param <T> type of class to find
     * @return non-null associated type
     * @throws IllegalArgumentException if dataType doesn't have a default accessible
     * constructor
     */
    public <T extends AnalyticsParams> T getOrCreateDataType(Class<T> type) {
        AnalyticsParams dataType = dataTypes.get(type);
        if (dataType == null) {
            dataType = newDataType(type);
            dataTypes.put(type, dataType);
        }
        return (T) dataType;
    }

    /**
     * Gets the data types stored in this object.
     *
     * @return non-null collection of data types in this object.
     */
    public Collection<AnalyticsParams> getDataTypes() {
        // Live view of the map's values, so it reflects later additions.
        return dataTypes.values();
    }

    /**
     * Gets the data sources for this object.
     *
     * @return Non-null list of data sources.
     */
    public List<DataSource> getDataSources() {
        // The internal list itself, so callers' changes alter this session.
        return dataSources;
    }

    /**
     * Gets the start time for the session.
     *
     * @return start time of session in milliseconds.
     */
    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    /**
     * Sets the time override for backdating hits. This overrides the normal "now"
     * timestamp so that hits can have custom time.
     *
     * @param timestampMillis timestamp to set to, or 0 to use normal time
     * @see Clock
     */
    public void setTimeOverride(long timestampMillis) {
        // Read only by start(), so setting it after the session started does not change the start
        // time.
        this.timeOverrideMillis = timestampMillis;
    }

    /**
     * Registers the SessionData object with the owner's data manager.
     */
    public void register() {
        owner.getDataManager().register(this);
    }

    /**
     * Creates a new dataType with the provided type through its declared no-argument constructor.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static <T extends AnalyticsParams> T newDataType(Class<T> type) {
        try {
            // getDeclaredConstructor also returns non-public constructors, which then fail with
            // IllegalAccessException below.
            Constructor<T> constructor = type.getDeclaredConstructor();
            return constructor.newInstance();
        } catch (Exception e) {
            if (e instanceof InstantiationException) {
                throw new IllegalArgumentException("dataType doesn't have default constructor", e);
            } else if (e instanceof IllegalAccessException) {
                throw new IllegalArgumentException("dataType default constructor is not accessible", e);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && e instanceof ReflectiveOperationException) {
                throw new IllegalArgumentException("Linkage exception", e);
            }
            throw new RuntimeException(e);
        }
    }

    public boolean isStarted() {
        return started;
    }

    final BaseRequest getOwner() {
        return owner;
    }

    /**
     * Called just before session start.
     */
    final void start() {
        // Elapsed realtime is taken even when a time override replaces the wall-clock start time.
        startElapsedRealtime = clock.elapsedRealtime();
        if (timeOverrideMillis != 0) {
            startTimeMillis = timeOverrideMillis;
        } else {
            startTimeMillis = clock.currentTimeMillis();
        }
        started = true;
    }

    /**
     * Returns true if initialized.
     */
    final boolean isInitialized() {
        return initialized;
    }

    /**
     * Sets initialized.
     */
    final void markInitialized() {
        initialized = true;
    }
}
