/*
 * Event that holds a missing-scheme-data exception and, on dispatch, passes it with the listener
 * to a static DefaultDrmSessionManager helper.
 */
package app.core;

import com.google.android.exoplayer2.drm.DefaultDrmSessionEventListener;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.util.EventDispatcher;

public final class MissingSchemeDataEvent implements EventDispatcher.Event {

    private final DefaultDrmSessionManager.MissingSchemeDataException exception;

    @Override
    public final void sendTo(Object listener) {
        // Listeners of any other type make the cast throw ClassCastException.
        DefaultDrmSessionManager._lambda$acquireSession$0(this.exception, (DefaultDrmSessionEventListener) listener);
    }

    public MissingSchemeDataEvent(DefaultDrmSessionManager.MissingSchemeDataException exception) {
        this.exception = exception;
    }
}
