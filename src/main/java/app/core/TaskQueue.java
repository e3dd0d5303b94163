package app.core;

/**
 * Makes the evaluators, signal links and session engines that the client's parts work with.
 */
public final class TaskQueue {

    /**
     * A new evaluator of channel equations.
     */
    public final FrameSink getFrameSink() {
        return new FrameSink();
    }

    /**
     * A link of a lap range in one session store to a lap range in another, as the session engine
     * takes it (NativeEdge when both stores are NativeEngines, else the stand-in's SessionLink).
     */
    public final Device create(CacheEntry firstStore, double firstStartX, double firstEndX, double firstStartY, double firstEndY,
                                   CacheEntry secondStore, double secondStartX, double secondEndX, double secondStartY, double secondEndY,
                                   boolean mirrored) {
        if (!(firstStore instanceof NativeEngine)) {
            return new app.engine.SessionLink(firstStore, firstStartX, firstEndX, firstStartY,
                    secondStore, secondStartX, secondEndX, secondStartY);
        }
        return new NativeEdge(firstStore, firstStartX, firstEndX, firstStartY, firstEndY,
                secondStore, secondStartX, secondEndX, secondStartY, secondEndY, mirrored);
    }

    /**
     * A new session engine: NativeEngine over the native library, or the stand-in without it.
     */
    public final CacheEntry createCacheEntry() {
        return AppSingleton.isNativeLoaded() ? new NativeEngine() : new app.engine.SessionEngine();
    }
}
