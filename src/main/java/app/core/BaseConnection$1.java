package app.core;

/**
 * Runs the enclosing connection's pending actions on whatever thread executes it.
 */
public final class BaseConnection$1 implements Runnable {
    final BaseConnection this$0;

    BaseConnection$1(BaseConnection this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.execPendingActions();
    }
}
