package app.core;

/**
 * Base of every presenter. The hosting activity or fragment forwards its lifecycle, saved state and
 * results here; each hook does nothing unless a presenter overrides it.
 */
public abstract class EditorPage {

    /**
     * Takes the arguments the screen was opened with and the state saved by saveState. Returning
     * false closes the screen.
     */
    public boolean restoreState(KeyValueStore args, KeyValueStore saved) {
        return true;
    }

    public void start() {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void stop() {
    }

    public void destroy() {
    }

    /**
     * The state to keep across recreation, or null for none.
     */
    public KeyValueStore saveState() {
        return null;
    }

    /**
     * A result delivered to the screen, tagged with the request code it was asked for under.
     */
    public void handleResult(KeyValueStore result, int requestId) {
    }

    /**
     * Called when the session state reported to the screen changes.
     */
    public void refresh() {
    }

    public void onInteraction() {
    }
}
