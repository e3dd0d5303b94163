package app.core;

/**
 * Adapts a CallbackHub.Listener to a ConnectionFailedListener. Every event is passed on unchanged
 * to the wrapped callback.
 */
final class CallbackForwarder
    implements CallbackHub.Listener
{
    private final ApiClient3.ConnectionFailedListener callback;

    CallbackForwarder(ApiClient3.ConnectionFailedListener callback)
    {
        this.callback = callback;
    }

    /*
     ** Method:          onEvent
     ** Description:     Forwards the connection result to the wrapped listener
     ** Arguments:       ConnectionResult
     ** Return:          None
     */
    @Override
    public final void onEvent(ConnectionResult cr)
    {
        callback.onConnectionFailed(cr);
    }
}
