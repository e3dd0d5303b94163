package app.core;

public final class TrackLabelFormatter {

    public final AppContext host;
    public final SessionManager.CacheEntry info;

    public TrackLabelFormatter(AppContext host, SessionManager.CacheEntry info) {
        this.host = host;
        this.info = info;
    }

    /**
     * Returns null when the session has no track name; with a best lap time, string 1401 gets
     * the track name, the best lap time and the lap count, otherwise 1402 gets only the track name.
     */
    public final String formatLabel() {
        String label = info.info.getTrackName();
        String result = null;
        if (label != null) {
            int logicalIndex = info.info.lapCount;

            // A NaN decode means no value to show.
            if (!Double.isNaN(UnitTable.decodeLong(info.info.bestLaptime))) {
                result = host.getLocaleFormatter().formatTime(UnitTable.decodeLong(info.info.bestLaptime), 2, false, true, true);
            }

            if (result != null) {
                result = String.format((host.getPrefs().getString(10, 1401, "")), label, result, logicalIndex);
            } else {
                // No value to show, use the shorter text
                result = String.format(host.getPrefs().getString(10, 1402, ""), label);
            }
        }

        return result;
    }
}
