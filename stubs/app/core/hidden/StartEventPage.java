package app.core.hidden;

import app.core.AppContext;
import app.core.EditorPage;
import app.core.KeyValueStore;
import app.core.StateListener;

/**
 * Stand-in for the hidden start event page (resolver key 209). A screen logs a start event (app
 * start, session start, session resume) with the arguments made by the static method; the page
 * then tells the screen's presenter, when that presenter is a StateListener, that it is ready for
 * the event's state, and enters that state when the presenter asks for it. The stand-in shows
 * nothing in between.
 */
public final class StartEventPage extends EditorPage {
    private final EditorPage host;
    private StartEventKind kind;

    public StartEventPage(EditorPage host) {
        this.host = host;
    }

    /** The arguments of a start event of the given kind. */
    public static KeyValueStore \u02cf(AppContext context, StartEventKind kind) {
        KeyValueStore args = context.createEmptyBundleHolder();
        args.putString("kind", kind.name());
        return args;
    }

    @Override
    public boolean restoreState(KeyValueStore args, KeyValueStore saved) {
        if (args == null || args.getString("kind") == null) {
            return false;
        }
        kind = StartEventKind.valueOf(args.getString("kind"));
        return true;
    }

    @Override
    public void start() {
        if (host instanceof StateListener) {
            ((StateListener) host).onStateChangedWithView(this, kind);
        }
    }

    /** Enters the event's state. */
    public void \u1da8() {
        if (host instanceof StateListener) {
            ((StateListener) host).onEnterState(kind);
        }
    }
}
