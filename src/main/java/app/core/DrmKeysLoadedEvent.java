/*
 * Stateless event that tells a DRM session listener its keys were loaded; the shared INSTANCE
 * serves every dispatch.
 */
package app.core;

import com.google.android.exoplayer2.drm.DefaultDrmSessionEventListener;
import com.google.android.exoplayer2.util.EventDispatcher;

public final class DrmKeysLoadedEvent implements EventDispatcher.Event {

    public static final DrmKeysLoadedEvent INSTANCE = new DrmKeysLoadedEvent();

    @Override
    public final void sendTo(Object listener) {
        ((DefaultDrmSessionEventListener) listener).onDrmKeysLoaded();
    }
}
