/*
 * Subscribes to change events for one Drive resource by sending a request through the client's
 * remote service. The request is sent only when the client reports an exported event service;
 * otherwise run throws an IllegalStateException.
 */
package app.core;

import com.google.android.gms.drive.DriveResource;

final class AddEventSubscriptionOperation extends DriveOperation2 {
    private final DriveResource resource;

    AddEventSubscriptionOperation(ClientContext clientContext, DriveResource driveResource) {
        super();
        this.resource = driveResource;
    }

    @Override
    public final void run(ClientApi.ApiClient apiClient, ResultHolder2 resultHolder) {
        ClientHolder clientInstance = (ClientHolder) apiClient;
        // The result holder is reached only through the CallbackAdapter passed with the request.
        if (clientInstance.exported) {
            ((RemoteServiceApi) clientInstance.getService()).requestNamed(new DriveItem(1, this.resource.getDriveId()), null, null, new CallbackAdapter(resultHolder));
            return;
        }
        throw new IllegalStateException("Application must define an exported DriveEventService subclass in AndroidManifest.xml to add event subscriptions");
    }
}
