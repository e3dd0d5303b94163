/*
 * Runs a registration as remote call 3, taking the registrar and the unregistrar from a CachePair.
 * doExecute runs the registrar with the client and the task, and then stores both in the request's
 * cache under the registrar's key if it has one. Feature requirements and availability are taken
 * from the registrar.
 */
package app.core;

public final class RegistrationOp2 extends TaskRemoteCall<Void> {
    private final DriveOperation<ApiBase.ApiClient, ?> registrar;
    private final Unregistrar<ApiBase.ApiClient, ?> unregistrar;

    public RegistrationOp2(CachePair type, ResultHolder2<Void> holder) {
        super(3, holder);
        registrar = type.cache;
        unregistrar = type.store;
    }

    @Override
    public final void doExecute(ApiClient4.ApiRequest<?> request) {
        registrar.execute(request.getClient(), task);
        // A registrar without a key is run but not cached.
        if (registrar.getKey() != null) {
            request.getCache().put(registrar.getKey(), new CachePair(registrar, unregistrar));
        }
    }

    @Override
    public final void onConnectionStateChanged(PendingResultTracker tracker, boolean state) {
    }

    @Override
    public final Feature[] getRequiredFeatures(ApiClient4.ApiRequest<?> request) {
        return registrar.getFeatures();
    }

    @Override
    public final boolean isFeatureAvailable(ApiClient4.ApiRequest<?> request) {
        return registrar.isAvailable();
    }
}
