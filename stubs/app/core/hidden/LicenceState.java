package app.core.hidden;

import android.content.Context;

import app.core.AppContext;

/**
 * Stand-in for the hidden licence state (resolver keys 12 and 186). It always reports the unpaid
 * trial: nothing purchased, no capabilities. It keeps the latest session timestamp it is told of.
 */
public final class LicenceState {
    private long latestTimestamp;

    public LicenceState(Context context, AppContext appContext) {
    }

    /** Whether the full version is unlocked: never, in the trial. */
    public Boolean \u0640\u1d63() {
        return Boolean.FALSE;
    }

    /** The capability bits of the licence: none, in the trial. */
    public Integer \u0640\u1429() {
        return Integer.valueOf(0);
    }

    public static Boolean \u02bb\u02d1(int capabilities) {
        return Boolean.FALSE;
    }

    public static Boolean \u02bb\u02cc(int capabilities) {
        return Boolean.FALSE;
    }

    /** Records the latest timestamp of a session that was used. */
    public void \u02ce\u02ce(long timestamp) {
        latestTimestamp = timestamp;
    }
}
