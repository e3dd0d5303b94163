/*
 * Callback interface with one argument-free notification, onReleased.
 */
package app.core;

public interface LifecycleListener {
    void onReleased();
}
