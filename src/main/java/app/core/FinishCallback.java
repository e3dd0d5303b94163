package app.core;

/**
 * Tells everyone waiting on a permission request that it is resolved.
 */
final class FinishCallback implements Runnable {
    private final PermissionRequest request;

    FinishCallback(PermissionRequest request) {
        this.request = request;
    }

    @Override
    public final void run() {
        request.callbacks.forEachLive(new WeakList.RefConsumer<PermissionRequest.PermissionCallback>() {
            @Override
            public void accept(PermissionRequest.PermissionCallback callback) {
                callback.onResolved();
            }
        });
    }
}
