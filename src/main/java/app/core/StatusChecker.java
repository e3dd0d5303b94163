/*
 * Builds its pending status call by passing the client, the client's context and false to
 * StatusCalls.create.
 */
package app.core;

import com.google.android.gms.common.api.Status;

public final class StatusChecker implements RequestDispatcher<Status> {
    @Override // app.core.RequestDispatcher
    public final PendingCall<Status> dispatch(ApiClient3 apiClient3) {
        return StatusCalls.create(apiClient3, apiClient3.getContext(), false);
    }
}
