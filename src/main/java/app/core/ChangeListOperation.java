/*
 * Operation that, when executed, calls unregisterAll on the remote service and reports the outcome
 * through a CallbackAdapter wrapping the result holder.
 */
package app.core;

final class ChangeListOperation extends DriveOperation2 {
    ChangeListOperation(DriveContext driveContext) {
    }

    @Override
    public final void doExecute(ApiClient apiClient, ResultHolder2 resultHolder) {
        ((RemoteServiceApi) ((ClientHolder) apiClient).getClient()).unregisterAll(new CallbackAdapter(resultHolder));
    }
}
