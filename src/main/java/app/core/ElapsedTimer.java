package app.core;

/* package */ final class ElapsedTimer {

    private final Clock clock;
    /**
     * Zero means cleared or never started, and isExpired treats it as expired.
     */
    private long startTime;

    /**
     * Creates an ElapsedTimer using the given clock. The start time is left at zero.
     *
     * @param clock The clock instance used to measure time.
     */
    public ElapsedTimer(final Clock clock) {
        Preconditions.checkNotNull(clock);
        this.clock = clock;
    }

    /**
     * Creates an ElapsedTimer with an initial start time.
     *
     * @param clock      The clock instance used to measure time.
     * @param startTime  The initial value for the elapsed time. This is expected to be initialized
     *                   to a value returned by {@link Clock#elapsedRealtime()}.
     */
    public ElapsedTimer(final Clock clock, final long startTime) {
        Preconditions.checkNotNull(clock);
        this.clock = clock;
        this.startTime = startTime;
    }

    /**
     * Updates the starting time for the timer to now.
     */
    public void start() {
        startTime = clock.elapsedRealtime();
    }

    /**
     * Clears the timer, setting the start time to zero. Calling isExpired() on a cleared timer will
     * always return true.
     */
    public void clear() {
        startTime = 0L;
    }

    /**
     * Indicates whether the timer has expired.
     *
     * @param timeoutMillis The timeout to check in milliseconds.
     * @return {@code True} if the timer has expired, {@code false} otherwise.
     */
    public boolean isExpired(final long timeoutMillis) {
        // Expiry is strict. With start 1000 and timeout 500, a reading of 1500 is not expired but
        // 1501 is. A start time of exactly 0 passed to the constructor also reads as cleared.
        return (startTime == 0) || (clock.elapsedRealtime() - startTime > timeoutMillis);
    }
}
