/*
 * Keeps a deduplicated queue of tile requests shared by a list of TileLoader2 subscribers.
 * addRequest queues a request unless an equal one is already present, and pruneUnmarked later
 * drops every request still unclaimed. Both methods lock pendingSamples, so callers on different
 * threads see a consistent queue.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

public final class SubscriptionGroup {
    final ImageSourceFactory source;
    final BaseClient app;
    final ArrayList<TileLoader2.TileRequest> pendingSamples;
    public ArrayList<TileLoader2> subscribers;
    TrackedObject profileInfo;
    List<Layer> requests;
    TileLoader2.TileLoadListener listener;
    public boolean active;

    public SubscriptionGroup(final BaseClient app,final ImageSourceFactory source, final TrackedObject profile,
                             final List<Layer> requests, final TileLoader2.TileLoadListener listener) {
        this.app = app;
        this.source = source;
        this.profileInfo = profile;
        this.requests = requests;
        this.listener = listener;
        pendingSamples = new ArrayList<TileLoader2.TileRequest>();
        subscribers = new ArrayList<TileLoader2>();
        active = false;
    }

    public final void addRequest(final int clientX, final int x, final int y) {
        boolean found = false;
        synchronized (pendingSamples) {
            for (final TileLoader2.TileRequest req : pendingSamples) {
                // Matches on tileX, tileZoom and tileY, which receive clientX, x and y in that
                // order. For example, addRequest(3, 7, 2) called twice queues one request.
                found = found || (req.tileX == clientX && req.tileZoom == x && req.tileY == y);
            }
            if (!found) {
                final TileLoader2.TileRequest tr = new TileLoader2.TileRequest();
                tr.tileX = clientX;
                tr.tileZoom = x;
                tr.tileY = y;
                tr.claimed = false;
                // New requests start unclaimed and take the profile's flags as their priority.
                tr.priority = profileInfo.flags;
                pendingSamples.add(tr);
                // Subscribers are woken only on the empty-to-one transition: each one's loadTask
                // is posted on its logger, and a queue that is already non-empty is not signalled
                // again.
                if (pendingSamples.size() == 1) {
                    for (final TileLoader2 tls : subscribers) {
                        tls.logger.post(tls.loadTask);
                    }
                }
            }
        }
    }

    public final void pruneUnmarked() {
        synchronized (pendingSamples) {
            // Walks backwards so that removing by index does not shift entries still to be
            // visited.
            for (int i = pendingSamples.size() - 1; i >= 0; --i) {
                if (!pendingSamples.get(i).claimed) {
                    pendingSamples.remove(i);
                }
            }
        }
    }
}
