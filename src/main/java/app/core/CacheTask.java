package app.core;

/**
 * A long job that a TaskThread runs on its own thread (exports, imports, cache work). Progress goes
 * to the callback, which may be null.
 */
public interface CacheTask {
    void run(CacheTaskCallback callback);

    void cancel();

    boolean isCancelled();

    interface CacheTaskCallback {
        void onProgress(int progress, int max);
    }
}
