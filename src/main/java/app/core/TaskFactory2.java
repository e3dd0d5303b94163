/*
 * ResourceHub that opens every segment as a new VideoPlayerView, built from the held context, the
 * inherited config, and the given reply and listener.
 */
package app.core;

import android.content.Context;

public final class TaskFactory2 extends ResourceHub {
    private final Context context;

    public TaskFactory2(Context context, AppContext appContext, boolean z) {
        super(appContext, z);
        this.context = context;
    }

    @Override
    public final PlaybackControls openSegment(Reply reply, ApiSession.Listener listener) {
        return new VideoPlayerView(this.context, this.config, reply, listener);
    }
}
