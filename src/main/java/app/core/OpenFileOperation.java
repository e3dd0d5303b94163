/*
 * Operation that copies four values from the given OpenFileActivityOptions into a QueryRequest. It
 * passes that request to getSettingsIntent on the remote service and sets what comes back as the
 * holder's result.
 */
package app.core;

import com.google.android.gms.drive.OpenFileActivityOptions;

final class OpenFileOperation extends DriveOperation2 {
    private final OpenFileActivityOptions options;

    OpenFileOperation(DriveContext driveContext, OpenFileActivityOptions options) {
        this.options = options;
    }

    @Override
    public final void doExecute(ApiClient apiClient, ResultHolder2 resultHolder) {
        resultHolder.setResult(((RemoteServiceApi) ((ClientHolder) apiClient).getClient()).getSettingsIntent(new QueryRequest(options.zzay, options.zzaz, options.zzbb, options.zzbc)));
    }
}
