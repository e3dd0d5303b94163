package app.core;

/**
 * Reports about the session being recorded.
 */
public final class ConnectionMonitor {
    private ConnectionMonitor() {
    }

    public static final class ConnectionState {
        private ConnectionState() {
        }

        /**
         * Reports the figures of the session being recorded, if there is one, to the tracker.
         */
        public static void updateSessionUtilization(Tracker tracker, boolean network, RecordingSession session) {
            if (tracker == null || session == null) {
                return;
            }
            double time = session.getDistance();
            tracker.sendSession(false, network, session.getStartTime(), session.session.getTrackName(),
                    session.session.resolveTrackId() != Long.MAX_VALUE ? 1 : 0, session.getMaxSpeed(), session.getAltitude(),
                    Double.isNaN(time) ? 0 : Math.round(time * 1000.0), session.state.series.countFinished());
        }
    }
}
