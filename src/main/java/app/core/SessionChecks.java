package app.core;

/**
 * Checks on a recorded session.
 */
public final class SessionChecks {
    private SessionChecks() {
    }

    /**
     * True when one of the session's fragments has recorded data that its store can read, so
     * that its analysis can show graphs.
     */
    public static boolean isDataAvailable(RecordingSession session) {
        for (TrackSession track : session.getTracks(true, true, false, true)) {
            if (track.getStore() != null) {
                return true;
            }
        }
        return false;
    }
}
