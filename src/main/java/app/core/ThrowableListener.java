/*
 * Callback that receives a Throwable through onError.
 */
package app.core;

public interface ThrowableListener {
    void onError(Throwable th);
}
