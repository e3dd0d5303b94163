package app.core;

/**
 * Consumer that tells a listener that the state changed.
 */
public final class ClearedNotifier implements WeakList.RefConsumer {
    private SignInStateManager owner;

    public ClearedNotifier(SignInStateManager owner) {
        this.owner = owner;
    }
    
    /**
     * The object must be a SignInStateManager.Listener, or the cast fails.
     */
    @Override
    public final void accept(Object obj) {
        ((SignInStateManager.Listener) obj).onChanged();
    }
}
