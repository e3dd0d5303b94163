/*
 * Waits for one connection result per client key and completes a single task once all have
 * arrived. It succeeds with the map of messages when every result succeeded, or fails with an
 * AvailabilityException over all results when any failed. The key set is fixed by the constructor,
 * and each entry holds null until reported.
 */
package app.core;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ResultAggregator {
    private final ArrayMap<ClientKey<?>, ConnectionResult> pendingResults;
    private final ArrayMap<ClientKey<?>, String> errorMessages;
    private final ResultHolder2<Map<ClientKey<?>, String>> resultSource;
    private int remaining;
    private boolean hasFailure;

    public ResultAggregator(Iterable<? extends ClientBase<?>> clients) {
        this.errorMessages = new ArrayMap<>();
        this.resultSource = new ResultHolder2<>();
        this.hasFailure = false;
        this.pendingResults = new ArrayMap<>();
        Iterator<? extends ClientBase<?>> iterator = clients.iterator();

        while(iterator.hasNext()) {
            this.pendingResults.put(iterator.next().getClientKey(), null);
        }

        // Clients that share a key collapse into one map entry, so remaining counts distinct keys,
        // e.g. three clients with two keys give 2.
        this.remaining = this.pendingResults.keySet().size();
    }

    public final Set<ClientKey<?>> getPendingKeys() {
        return this.pendingResults.keySet();
    }

    public final Task<Map<ClientKey<?>, String>> getTask() {
        return this.resultSource.getTask();
    }

    /**
     * Completion is counted per call rather than per key, and a single failed result keeps
     * hasFailure set for the rest of the run.
     */
    public final void onResult(ClientKey<?> clientKey, ConnectionResult result, String message) {
        this.pendingResults.put(clientKey, result);
        this.errorMessages.put(clientKey, message);
        --this.remaining;
        if (!result.isSuccess()) {
            this.hasFailure = true;
        }

        if (this.remaining == 0) {
            if (this.hasFailure) {
                AvailabilityException exception = new AvailabilityException(this.pendingResults);
                this.resultSource.fail(exception);
            } else {
                this.resultSource.succeed(this.errorMessages);
            }
        }

    }
}
