package app.core;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * A piece of work whose outcome, a result or an error, arrives later. The work (action) runs on the
 * scheduler's worker once someone subscribes; the outcome is handed to every subscriber on the
 * scheduler's main thread. A task can also be made already completed, by setting result or error
 * and completed before anyone subscribes.
 */
public class Task<T> {
    public final Scheduler scheduler;
    public T result;
    public Exception error;
    public boolean completed;
    /** The work that completes the task, or null for a task completed by hand. */
    public AbstractTask<T> action;

    private final List<ResultCallback<T>> callbacks = new ArrayList<ResultCallback<T>>();
    private boolean started;
    private boolean cancelled;
    private long timeoutMs;

    public Task(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Hands the outcome to the callback once it is there, starting the work if it has not started.
     * The handle detaches the callback again.
     */
    public final CancelHandle2<T> subscribe(ResultCallback<T> callback) {
        boolean deliverNow;
        boolean startNow = false;
        synchronized (this) {
            callbacks.add(callback);
            deliverNow = completed;
            if (!completed && !started) {
                started = true;
                startNow = true;
            }
        }
        if (deliverNow) {
            post(callback, result, error);
        } else if (startNow) {
            run();
        }
        return new CancelHandle2<T>(this, callback);
    }

    /**
     * Detaches a callback; when none is left, work that is still running is stopped.
     */
    public final void removeCallback(ResultCallback<T> callback) {
        boolean stop;
        synchronized (this) {
            callbacks.remove(callback);
            stop = callbacks.isEmpty() && started && !completed;
        }
        if (stop) {
            cancel();
        }
    }

    /**
     * Stops the work; subscribers hear nothing more.
     */
    public final void cancel() {
        AbstractTask<T> work;
        synchronized (this) {
            cancelled = true;
            callbacks.clear();
            work = action;
        }
        if (work != null) {
            work.stopWorker();
        }
    }

    /**
     * The same task, failing with a TimeoutException when it has no outcome after the given time.
     */
    public final Task<T> withTimeout(long timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    /**
     * Completes the task. The first outcome wins; later ones are dropped.
     */
    public final void complete(T value, Exception failure) {
        List<ResultCallback<T>> targets;
        synchronized (this) {
            if (completed || cancelled) {
                return;
            }
            result = value;
            error = failure;
            completed = true;
            targets = new ArrayList<ResultCallback<T>>(callbacks);
        }
        for (ResultCallback<T> callback : targets) {
            post(callback, value, failure);
        }
    }

    /**
     * Runs the callback with the outcome if it is still subscribed.
     */
    final void notifyResult(ResultCallback<T> callback, T value, Exception failure) {
        synchronized (this) {
            if (!callbacks.remove(callback)) {
                return;
            }
        }
        callback.onResult(value, failure);
    }

    private void post(ResultCallback<T> callback, T value, Exception failure) {
        scheduler.mainThread.post(new Delivery(this, callback, value, failure));
    }

    private void run() {
        final AbstractTask<T> work = action;
        if (work == null) {
            // A task without work is completed by hand; it waits for that.
            return;
        }
        work.target = this;
        if (timeoutMs > 0) {
            scheduler.mainThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!completed) {
                        work.stopWorker();
                        complete(null, new java.util.concurrent.TimeoutException("no result after " + timeoutMs + " ms"));
                    }
                }
            }, timeoutMs);
        }
        scheduler.worker.post(new Runnable() {
            @Override
            public void run() {
                try {
                    work.startWorker();
                } catch (Exception e) {
                    complete(null, e);
                }
            }
        });
    }

    /**
     * A task for what follows this one: the continuation gets this task's result and returns either
     * the next task or the value itself. An error skips the continuation and is passed on. The
     * caller names the type of that result.
     */
    @SuppressWarnings("unchecked")
    public final <R> Task<R> then(final Continuation continuation) {
        final Task<T> source = this;
        Task<Object> next = new Task<Object>(scheduler);
        next.action = new AbstractTask<Object>() {
            private CancelHandle2<T> upstream;
            private CancelHandle2<Object> inner;

            @Override
            public void execute() {
                upstream = source.subscribe(new ResultCallback<T>() {
                    @Override
                    public void onResult(T value, Exception failure) {
                        if (failure != null) {
                            finish(null, failure);
                            return;
                        }
                        Object mapped;
                        try {
                            mapped = continuation.apply(value);
                        } catch (Exception e) {
                            finish(null, e);
                            return;
                        }
                        if (mapped instanceof Task) {
                            inner = ((Task<Object>) mapped).subscribe(new ResultCallback<Object>() {
                                @Override
                                public void onResult(Object innerValue, Exception innerError) {
                                    finish(innerValue, innerError);
                                }
                            });
                        } else {
                            finish(mapped, null);
                        }
                    }
                });
            }

            @Override
            public void stopWorker() {
                if (upstream != null) {
                    upstream.cancel();
                }
                if (inner != null) {
                    inner.cancel();
                }
            }
        };
        return (Task<R>) (Task<?>) next;
    }

    /**
     * A task whose result is this task's result passed through the continuation, which returns a
     * plain value.
     */
    public final <R> Task<R> map(final Continuation continuation) {
        return then(continuation);
    }


    /**
     * The same outcome. The completion is the clean-up of a task that does not succeed: it is told
     * when the task fails (false) or is cancelled before its outcome (true); a success skips it.
     */
    @SuppressWarnings("unchecked")
    public final <R> Task<R> whenComplete(final Completion completion) {
        final Task<T> source = this;
        Task<Object> next = new Task<Object>(scheduler);
        next.action = new AbstractTask<Object>() {
            private CancelHandle2<T> upstream;

            @Override
            public void execute() {
                upstream = source.subscribe(new ResultCallback<T>() {
                    @Override
                    public void onResult(T value, Exception failure) {
                        if (failure != null) {
                            completion.onComplete(false);
                        }
                        finish(value, failure);
                    }
                });
            }

            @Override
            public void stopWorker() {
                if (upstream != null) {
                    upstream.cancel();
                }
                if (target != null) {
                    completion.onComplete(true);
                }
            }
        };
        return (Task<R>) (Task<?>) next;
    }

    /**
     * A task whose result maps each name to the result of the task at the same index. It fails with
     * the first error.
     */
    public static Task<TreeMap<String, Object>> all(Scheduler scheduler, final List<Task> tasks, final List<String> names) {
        Task<TreeMap<String, Object>> all = new Task<TreeMap<String, Object>>(scheduler);
        all.action = new AbstractTask<TreeMap<String, Object>>() {
            private final TreeMap<String, Object> results = new TreeMap<String, Object>();
            private final List<CancelHandle2> handles = new ArrayList<CancelHandle2>();
            private int pending;

            @Override
            public void execute() {
                pending = tasks.size();
                if (pending == 0) {
                    finish(results, null);
                    return;
                }
                for (int i = 0; i < tasks.size(); i++) {
                    final String name = names.get(i);
                    handles.add(tasks.get(i).subscribe(new ResultCallback() {
                        @Override
                        public void onResult(Object value, Exception failure) {
                            if (failure != null) {
                                finish(null, failure);
                                return;
                            }
                            results.put(name, value);
                            if (--pending == 0) {
                                finish(results, null);
                            }
                        }
                    }));
                }
            }

            @Override
            public void stopWorker() {
                for (CancelHandle2 handle : handles) {
                    handle.cancel();
                }
            }
        };
        return all;
    }

    /**
     * Hands a result or an error to a subscriber.
     */
    public interface ResultCallback<T> {
        void onResult(T value, Exception error);
    }

    /**
     * What follows a task: gets its result, returns the next task or a value.
     */
    public interface Continuation {
        Object apply(Object value) throws Exception;
    }

    /**
     * A continuation that maps the result to a plain value.
     */
    public interface Mapper extends Continuation {
        Object map(Object value);

        @Override
        default Object apply(Object value) {
            return map(value);
        }
    }

    /**
     * Told that a task failed (false) or was cancelled (true).
     */
    public interface Completion {
        void onComplete(boolean success);
    }

    public interface Supplier<T> {
        T get();
    }

    /**
     * What the session state delegate reports to the screen: the session mode and its channels.
     */
    public interface StateCallback {
        void onStateChanged(Surface2 so, Layers.Layer ch, AuthProxy state);
    }

    /**
     * Runs a callback with an outcome on the thread it is posted to.
     */
    private static final class Delivery implements Runnable {
        private final Task task;
        private final ResultCallback callback;
        private final Object result;
        private final Exception error;

        Delivery(Task task, ResultCallback callback, Object result, Exception error) {
            this.task = task;
            this.callback = callback;
            this.result = result;
            this.error = error;
        }

        @Override
        public final void run() {
            this.task.notifyResult(this.callback, this.result, this.error);
        }
    }
}
