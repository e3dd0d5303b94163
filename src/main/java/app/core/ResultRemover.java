/*
 * Result callback that removes a finished pending result from its owning tracker's pendingResults,
 * so the tracker no longer holds it once it completes.
 */
package app.core;

import com.google.android.gms.common.api.internal.BasePendingResult;

final class ResultRemover implements ResultCallback9 {

    private final PendingResultTracker2 owner;

    ResultRemover(PendingResultTracker2 tracker) {
        this.owner = tracker;
    }

    @Override
    public final void onResult(BasePendingResult<?> result) {
        this.owner.pendingResults.remove(result);
    }

}
