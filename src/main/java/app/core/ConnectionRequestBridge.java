/*
 * Drive operation that, when executed on a connected client, sends the stored query to the remote
 * service's updateConfig call and delivers the reply to the result holder through a
 * metadata-buffer callback.
 */
package app.core;

final class ConnectionRequestBridge extends DriveOperation2 {

    private final DriveQuery query;

    ConnectionRequestBridge(ClientContext clientContext, DriveQuery query) {
        super();
        this.query = query;
    }

    @Override
    public final void doExecute(ApiBase.Client client, ResultHolder2 resultHolder2) {
        ((RemoteServiceApi)((DriveClientImpl)client).getService())
                .updateConfig(new ServiceRequest3(query),
                        new MetadataBufferCallback2(resultHolder2));
    }
}
