/*
 * Runs one dispatch of a stored request for a task host on whichever thread executes it. It then
 * posts the outcome to the host's handler: message 0 carries the result, and message 1 carries a
 * thrown RuntimeException.
 */
package app.core;

import com.google.android.gms.common.api.internal.BasePendingResult;

final class PendingResultTask implements Runnable {

    private final TaskHost api;
    private final Result request;

    PendingResultTask(TaskHost taskHost, Result result) {
        api = taskHost;
        request = result;
    }

    @Override
    public final void run() {
        try {
            BasePendingResult.ﺛᐝ.set(Boolean.valueOf(true));
            PendingResult execute = api.dispatcher.execute(request);
            api.handler.sendMessage(api.handler.obtainMessage(0, execute));
        } catch (RuntimeException e) {
            api.handler.sendMessage(api.handler.obtainMessage(1, e));
        } finally {
            BasePendingResult.ﺛᐝ.set(Boolean.valueOf(false));
            TaskHost.releaseResult(api, request);
            ApiClient3 remoteServiceApi = (ApiClient3) api.clientRef.get();
            if (remoteServiceApi != null) {
                remoteServiceApi.notifyFinished(api);
            }
        }
    }

}
