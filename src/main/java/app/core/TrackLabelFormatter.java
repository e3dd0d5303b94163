package app.core;

public final class TrackLabelFormatter {

    public final AppContext host;
    public final SessionManager.CacheEntry info;

    public TrackLabelFormatter(AppContext host, SessionManager.CacheEntry info) {
        this.host = host;
        this.info = info;
    }

    /**
     * Returns null when the title is null; with a value, string 1401 gets label, value and index,
     * otherwise 1402 gets only the label.
     */
    public final String formatLabel() {
        String label = info.info.getTitle();
        String result = null;
        if (label != null) {
            int logicalIndex = info.info.index;

            // A NaN decode means no value to show.
            if (!Double.isNaN(UnitTable.decodeLong(info.info.encodedValue))) {
                result = host.getFormatter().format(UnitTable.decodeLong(info.info.encodedValue), 2, false, true, true);
            }

            if (result != null) {
                result = String.format((host.getStrings().getString(10, 1401, "")), label, result, logicalIndex);
            } else {
                // No value to show, use the shorter text
                result = String.format(host.getStrings().getString(10, 1402, ""), label);
            }
        }

        return result;
    }
}
