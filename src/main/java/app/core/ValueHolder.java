package app.core;

/**
 * Keeps the view it was built with; the public field can be replaced later.
 */
public final class ValueHolder implements ApiSession.Listener {
    public AspectRatioView view;

    public ValueHolder(AspectRatioView view) {
        this.view = view;
    }
}
