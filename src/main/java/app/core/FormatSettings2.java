package app.core;

/**
 * The app's texts, each found by a table and an id (for instance table 10, id 2013), with a
 * default for a text that is not there; and the unit table that values are shown in.
 */
public abstract class FormatSettings2 {
    public Units unitTable;

    public abstract String getString(int table, int id, String defaultValue);

    /**
     * The ids that a table holds; none unless a subclass holds the table.
     */
    public java.util.List<Integer> getIds(int table) {
        return new java.util.ArrayList<Integer>();
    }

    /** The label of video channel 0, 1 or 2, numbered from 1 as the channel icons are. */
    public String channelName(int channel) {
        return String.valueOf(channel + 1);
    }

    /** The label of device type {@code type} (GPS, OBD...); the hidden table is absent, so its number. */
    public String getTypeLabel(int type) {
        return String.valueOf(type);
    }

    /** The label of overlay track 100, 101 or 102, numbered from 1. */
    public String audioTrackName(int track) {
        return String.valueOf(track - 99);
    }
}
