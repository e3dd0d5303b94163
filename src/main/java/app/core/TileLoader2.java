/*
 * Renders overlay tiles in the background from a shared list of TileRequests. loadTask repeatedly
 * claims one unclaimed request under the list's lock and renders it with a lazily created
 * OverlayRenderer. It posts the result to the executor, which caches it if the pool's flags still
 * equal the request's priority and tells the listener when rendering produced a pixmap, and then
 * removes the request. The loop ends when no unclaimed request remains, so runs of loadTask that
 * share the list never take the same request twice.
 */
package app.core;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TileLoader2 {

    /**
     * Held weakly so the loader does not keep the listener reachable; once the listener is
     * collected, notifications are simply dropped.
     */
    final WeakReference<TileLoadListener> listener;
    /**
     * Created on demand in loadTask and set to null after each render that yields a pixmap, so the
     * next tile gets a fresh renderer.
     */
    OverlayRenderer tileGenerator;
    List<Layer> tileDescriptors;
    final ImageSourceFactory config;
    TrackedObject cache;
    public final TaskExecutor logger;
    /**
     * Shared with the creator; every access in loadTask locks on the list itself.
     */
    final ArrayList<TileRequest> pendingRequests;
    final TaskExecutor executor;
    int tileSize;
    final float scale;
    Runnable loadTask = new Runnable() {

        @Override
        public final void run() {
            TileRequest tileRequest;
            do {
                // claim the first request that no other pass has taken yet
                synchronized (pendingRequests) {
                    Iterator<TileRequest> it = pendingRequests.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            tileRequest = null;
                            break;
                        }
                        tileRequest = it.next();
                        if (!tileRequest.claimed) {
                            tileRequest.claimed = true;
                            break;
                        }
                    }
                }
                // A null request means nothing was left to claim; the remove below then finds
                // nothing, and the do-while ends.
                if (tileRequest != null) {
                    if (tileGenerator == null) {
                        tileGenerator = new OverlayRenderer(config, tileSize, scale);
                    }
                    // If the canvas is not valid, the claimed request is removed without rendering
                    // or posting anything.
                    if (tileGenerator.canvas.isValid()) {
                        PixelBuffer pixmap = tileGenerator.renderToBitmap(tileDescriptors, tileRequest.tileX, tileRequest.tileZoom, tileRequest.tileY);
                        // A null pixmap still posts a MarkerStyle for caching, but there is no
                        // listener call, and the renderer is kept for the next request.
                        final boolean z = pixmap != null;
                        final MarkerStyle helper = new MarkerStyle(pixmap, tileRequest.tileX, tileRequest.tileZoom, tileRequest.tileY);
                        // The priority is captured so the posted task compares it with the pool
                        // flags when it runs; if the flags changed in the meantime, the tile is
                        // not cached.
                        final int i = tileRequest.priority;
                        if (z) {
                            tileGenerator = null;
                        }
                        executor.post(new Runnable() {

                            @Override
                            public final void run() {
                                if (cache.pool != null && cache.flags == i) {
                                    cache.pool.put(TrackedObject.packKey(helper.rowCount, helper.columnCount, helper.version), helper);
                                }
                                if (z) {
                                    TileLoadListener tileLoadListener = listener.get();
                                    if (tileLoadListener != null) {
                                        tileLoadListener.onTilesLoaded();
                                    }
                                }
                            }
                        });
                    }
                }
                synchronized (pendingRequests) {
                    pendingRequests.remove(tileRequest);
                }
            } while (tileRequest != null);
        }
    };

    public interface TileLoadListener {
        void onTilesLoaded();
    }

    public static final class TileRequest {
        /**
         * Read and set only while holding the pendingRequests lock in loadTask.
         */
        boolean claimed;
        int priority;
        int tileX;
        int tileY;
        int tileZoom;
    }

    public TileLoader2(BaseClient scheduler, ImageSourceFactory tileCache, TrackedObject tilePixmapPool, List<Layer> tileDescriptors2, TileLoadListener callback, ArrayList<TileRequest> pendingRequests2, float f) {
        config = tileCache;
        cache = tilePixmapPool;
        tileDescriptors = tileDescriptors2;
        listener = new WeakReference<>(callback);
        pendingRequests = pendingRequests2;
        scale = f;
        executor = scheduler.createTask();
        logger = scheduler.newRequest(TileLoader2.class.getSimpleName(), true);
    }
}
