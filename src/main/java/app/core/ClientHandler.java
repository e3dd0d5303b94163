/*
 * Routes messages for a GoogleApiClientImpl on the given looper. Message 1 triggers the client's
 * timeout handling and message 2 resumes it.
 */
package app.core;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class ClientHandler extends HandlerBase {
    private final GoogleApiClientImpl client;

    ClientHandler(GoogleApiClientImpl googleApiClientImpl, Looper looper) {
        super(looper);
        this.client = googleApiClientImpl;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                client.handleTimeout();
                return;
            case 2:
                client.resume();
                return;
            // Any other id only logs a warning that includes the id; nothing else happens.
            default:
                int i = message.what;
                Log.w("GoogleApiClientImpl", new StringBuilder(31).append("Unknown message id: ").append(i).toString());
                return;
        }
    }
}
