package app.core;

/**
 * Keeps the device awake between acquire and release.
 */
public interface WakeLock {
    void acquire();

    void release();
}
