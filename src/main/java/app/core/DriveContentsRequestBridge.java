/*
 * Drive operation that registers a session with the remote service for an open DriveContents. It
 * wraps the contents' request id in a DriveContentsResponse with a false flag, and a
 * CallbackAdapter passes the reply into the result holder.
 */
package app.core;

import com.google.android.gms.drive.DriveContents;

final class DriveContentsRequestBridge extends DriveOperation2 {

    private final DriveContents driveContents;

    DriveContentsRequestBridge(ClientContext clientContext,
            DriveContents driveContents) {
        super();
        this.driveContents = driveContents;
    }

    @Override
    public final void doExecute(ApiBase.Client client, ResultHolder2 resultHolder2) {
        ((RemoteServiceApi)((DriveClientImpl)client).getService())
                .registerSession(
                        new DriveContentsResponse(
                                driveContents.zzh()
                                        .getRequestId(), false),
                        new CallbackAdapter(resultHolder2));
    }
}
