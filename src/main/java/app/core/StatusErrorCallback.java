/*
 * Connection-failure listener that, on any failure, sets a new Status built with code 8 on the
 * held ResultHolder; the client argument is not kept.
 */
package app.core;

import com.google.android.gms.common.api.Status;

final class StatusErrorCallback implements ApiClient3.ConnectionFailedListener {
    private final ResultHolder resultHolder;

    StatusErrorCallback(GoogleApiClientImpl client, ResultHolder resultHolder) {
        super();
        this.resultHolder = resultHolder;
    }

    @Override
    public final void onFailure(ConnectionResult result) {
        resultHolder.setStatus(new Status(8));
    }
}
