/*
 * Connection callbacks with a result report naming an Api and a flag.
 */
package app.core;

public interface ResultListener extends ConnectionCallbacks {
    void onResult(ConnectionResult connectionResult, Api<?> api, boolean flag);
}
