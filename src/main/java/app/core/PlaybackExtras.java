/*
 * Casts the argument to PlaybackState, so any other type throws ClassCastException.
 */
package app.core;

import android.media.session.PlaybackState;
import android.os.Bundle;

public class PlaybackExtras {
    public static Bundle getExtras3(Object playbackState) {
        return ((PlaybackState) playbackState).getExtras();
    }
}
