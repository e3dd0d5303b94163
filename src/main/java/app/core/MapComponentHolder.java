/*
 * Creates a download service, registers itself as one of its listeners, and returns that same
 * service as the sign-in state manager.
 */
package app.core;

public final class MapComponentHolder extends ServiceControllerBase {
    private final DownloadService delegate;

    public MapComponentHolder(AppContext context) {
        this.delegate = new DownloadService(context);
        this.delegate.listeners.add(this);
    }

    @Override
    public final SignInStateManager getService() {
        return this.delegate;
    }
}
