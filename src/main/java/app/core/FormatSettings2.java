package app.core;

/**
 * The app's texts, each found by a table and an id (for instance table 10, id 2013), with a
 * default for a text that is not there; and the unit table that values are shown in.
 */
public abstract class FormatSettings2 {
    public Units unitTable;

    public abstract String getString(int table, int id, String defaultValue);

    /** The label of video channel 0, 1 or 2, numbered from 1 as the channel icons are. */
    public String channelName(int channel) {
        return String.valueOf(channel + 1);
    }

    /** The label of overlay track 100, 101 or 102, numbered from 1. */
    public String audioTrackName(int track) {
        return String.valueOf(track - 99);
    }
}
