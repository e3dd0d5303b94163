package app.core;

/**
 * Base class implementing the location feature.
 */

public abstract class LocationSource
{
    /**
     * The scheduler passed to each fix task created by this location source.
     */
    public final Scheduler fixSource;

    /**
     * The list of listeners to be notified when the location changes.
     */
    protected WeakList<Listener> listeners;

    /**
     * The value of the active flag, which indicates whether location updates are currently being received from the
     * underlying location source.
     */
    private boolean active;

    /**
     * The application context from which the location source is getting its fixes.
     */
    private final AppContext source;

    // The last fix obtained, and when it was obtained.
    public Fix fix;
    public long lastFixNanos;

    /**
     * Initialize the location source.
     */
    public LocationSource(AppContext source)
    {
        this.source = source;
        // Long.MAX_VALUE marks that no fix has been obtained yet. getFix tests for it before
        // adding the 30-second window, because adding to it would overflow.
        lastFixNanos = Long.MAX_VALUE;

        BaseClient client = source.getFileHelper();
        // Every task this class creates is bound to this one scheduler, including tasks returned
        // already completed.
        fixSource = new Scheduler(client,false,null,false);
        listeners = new WeakList<>();
        // Updates start only when the first listener is added.
        active = false;
    }

    /**
     * Determine whether the location source is enabled. A disabled location source will not be able to provide fixes.
     *
     * @return  True if the source is enabled, false if it is disabled.
     */
    public abstract boolean isEnabled();

    /**
     * Get a task which accesses the current position fix.
     *
     * @return  The task which accesses the position fix.
     */
    public final Task<Fix> getFix()
    {
        // Try to find the active track session. If there is one, and if its latest sample has a valid position,
        // use that position as the fix.
        SessionManager trackManager = source.getFileHelper().helper;
        TrackSession session;
        // With no active recorder there is no session, so the cached or newly requested fix is
        // used.
        if(trackManager.activeSession == null)
        {
            session = null;
        }
        else
        {
            session = trackManager.activeSession.current;
        }
        Task<Fix> task;
        if(session != null)
        {
            // Get the values from the latest sample.
            int sampleIndex = session.threshold;
            ValueCache latestValues = session.sampleTable.getBucket(sampleIndex);
            // A sample with no values falls through to the cached-fix path.
            if (latestValues != null)
            {
                // Get the latest position, and determine if it is valid.
                double latitude = latestValues.getDouble(44);
                double longitude = latestValues.getDouble(45);
                double horizontalAccuracy = latestValues.getDouble(6);
                // Invalid coordinates also fall through, so this path never produces an invalid
                // Fix.
                if (ScaledCoordinate.isValid(latitude, longitude))
                {
                    // We have a valid position fix from the active track session.
                    fix = new Fix(latitude, longitude, horizontalAccuracy);
                    // The task is returned already completed, and nothing runs on the scheduler.
                    task = new Task<>(fixSource);
                    task.result = fix;
                    task.completed = true;
                    return task;
                }
            }
        }

        // If a fix was obtained within the last 30 seconds, deliver it.
        if(lastFixNanos!=Long.MAX_VALUE && lastFixNanos+30000000000L > System.nanoTime())
        {
            // 30000000000 ns is 30 s. A fix stored at time t is reused until nanoTime reaches t +
            // 30000000000.
            task = new Task<>(fixSource);
            task.result = fix;
            task.completed = true;
        }
        else
        {
            // We don't have a recent fix. Request a new position fix.
            task = requestFix();
        }
        return task;
    }

    /**
     * Called only when neither the active track session nor a fix from the last 30 seconds can
     * supply one.
     */
    protected abstract Task<Fix> requestFix();

    /**
     * Add a listener that will receive notifications from the location source.
     *
     * @param listener  The listener to be added.
     */
    public final void addListener(Listener listener)
    {
        // Add the listener to the list.
        listeners.add(listener);

        // If we have at least one listener, and we are not active, activate the location updates.
        if (listeners.refs.size() > 0 && !active)
        {
            // Activate the location updates.
            active = true;

            // Start updating the location.
            startUpdates();
        }
    }

    /**
     * Remove a listener which was listening for notifications from the location source.
     *
     * @param listener  The listener to be removed.
     */
    public final void removeListener(Listener listener)
    {
        // Remove the listener from the list.
        listeners.remove(listener);

        // If we are active, and should not be, deactivate location updates.
        if (listeners.refs.size() == 0 && active)
        {
            // Deactivate location updates.
            active = false;
            // The active flag keeps startUpdates and stopUpdates paired. Each runs once per change
            // between zero listeners and at least one.
            stopUpdates();
        }
    }

    /**
     * Start receiving location updates from the underlying source.
     */
    protected abstract void startUpdates();

    /**
     * Stop receiving location updates from the underlying source.
     */
    protected abstract void stopUpdates();

    /**
     * The listener that handles notifications from the location source.
     */
    public interface Listener
    {
        /**
         * Handle a fix update notification.
         *
         * @param fix   The new fix which is available.
         */
        void onFix(Fix fix);
    }

    /**
     * Encapsulates a position fix.
     */
    public static final class Fix
    {
        /**
         * Initialize an invalid fix object.
         */
        public Fix()
        {
            // Set the coordinates to NaN, and mark the fix as invalid.
            valid = false;
            // A fix built this way always has valid false and NaN fields, so check valid before
            // reading coordinates.
            latitude = longitude = accuracy = Double.NaN;
        }

        /**
         * Initialize a valid fix object.
         *
         * @param latitude      The latitude associated with the fix, in degrees.
         * @param longitude     The longitude associated with the fix, in degrees.
         * @param accuracy      The horizontal accuracy of the fix.
         */
        public Fix(double latitude, double longitude, double accuracy)
        {
            // Set the coordinates, and mark the fix as valid.
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
            // No range check is applied to the given values.
            valid = true;
        }

        public boolean valid;               // True if the fix is valid, false if it is not valid.
        public double latitude;             // The latitude associated with the fix, in degrees.
        public double longitude;            // The longitude associated with the fix, in degrees.
        public double accuracy;             // The horizontal accuracy of the fix.
    }
}
