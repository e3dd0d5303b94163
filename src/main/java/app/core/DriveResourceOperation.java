/*
 * Operation that, when executed, casts the client to ClientHolder, takes its service as
 * RemoteServiceApi and calls setOption with the resource's drive id, reporting back through the
 * given result holder.
 */
package app.core;

import com.google.android.gms.drive.DriveResource;

final class DriveResourceOperation extends DriveOperation2 {
    private final DriveResource driveResource;

    DriveResourceOperation(ClientContext clientContext,
                           DriveResource resource) {
        super();
        driveResource = resource;
    }

    @Override
    public final void execute(ApiBase.ApiClient client, ResultHolder2 result) {
        ((RemoteServiceApi) ((ClientHolder) client).getService()).setOption(new DriveIdHolder(driveResource.getDriveId()), new CallbackAdapter(result));
    }
}
