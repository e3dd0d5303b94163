/*
 * Event that carries one exception and, on dispatch, forwards it with the listener to a static
 * DefaultDrmSession helper.
 */
package app.core;

import com.google.android.exoplayer2.drm.DefaultDrmSession;
import com.google.android.exoplayer2.drm.DefaultDrmSessionEventListener;
import com.google.android.exoplayer2.util.EventDispatcher;

public final class DrmErrorEvent implements EventDispatcher.Event {

    private final Exception exception;

    @Override
    public final void sendTo(Object listener) {
        // The cast throws ClassCastException if the dispatcher hands over any other listener type.
        DefaultDrmSession._lambda$onError$0(this.exception, (DefaultDrmSessionEventListener) listener);
    }

    public DrmErrorEvent(Exception exception) {
        this.exception = exception;
    }
}
