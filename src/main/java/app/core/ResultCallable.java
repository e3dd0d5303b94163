/*
 * Adapts a CallableSource to Callable, so computeResult can run wherever a Callable is accepted,
 * such as an executor.
 */
package app.core;

import java.util.concurrent.Callable;

/**
 * Callable that delegates to {@link CallableSource#computeResult()}.
 */
final class ResultCallable
        implements Callable {
    private final CallableSource source;

    ResultCallable(CallableSource callableSource) {
        this.source = callableSource;
    }

    @Override
    public final Object call() {
        return this.source.computeResult();
    }
}
