/*
 * Starts a list of tasks at once and gathers their results into a TreeMap, filing each result
 * under the key at the same list position. The callback gets the whole map once every source has
 * succeeded. On the first error it gets that error instead, and all still pending sources are
 * cancelled. Clearing callback after each delivery keeps it to one delivery, and every entry point
 * is synchronized on the collector.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public final class KeyedResultCollector<R, S> extends AbstractTask<TreeMap<R, S>> {

    private final List<Task<S>> sources;
    /**
     * Parallel to sources: keys.get(i) labels sources.get(i), so it needs at least as many
     * entries. Keys also need to be distinct, because a repeated key overwrites one map entry and
     * the count then never reaches the source total.
     */
    private final List<R> keys;

    private final TreeMap<R, S> results;

    /**
     * Handles returned by the started sources, used to cancel the rest on error or on cancel().
     */
    private final List<CancelHandle2> pending;

    KeyedResultCollector(final List<Task<S>> sources, final List<R> keys) {

        super();

        this.sources = sources;
        this.keys = keys;

        this.results = new TreeMap<>();
        this.pending = new ArrayList<>();
    }

    @Override
    public final synchronized void execute() {

        // With no sources, an empty map is delivered right away. pending then stays empty, but
        // callback is already null, so no failure follows.
        if (sources.isEmpty()) {

            final TreeMap<R, S> d = new TreeMap<>();

            if (callback != null) {

                callback.deliver(d, null);
                callback = null;
            }

        } else {

            for (int i = 0; i < sources.size(); i++) {

                final R key = keys.get(i);

                final CancelHandle2 listener = sources.get(i).start(new Task.ResultCallback<S>() {

                    @Override
                    public final void onResult(final S data, final Exception error) {

                        KeyedResultCollector.this.onResult(key, data, error);
                    }
                });

                if (listener != null) {

                    pending.add(listener);
                }
            }
        }

        // When no source returned a handle, the callback, if still set, gets a "Dead worker
        // thread" error.
        if (pending.isEmpty()) {

            final IllegalStateException e = new IllegalStateException("Dead worker thread");

            if (callback != null) {

                callback.deliver(null, e);
                callback = null;

                onFailure();
            }
        }
    }

    final synchronized void onResult(final R key, final S data, final Exception e) {

        if (e == null) {

            results.put(key, data);

            // Completion is counted by map size against sources.size(); for example, three sources
            // finish on the third distinct key.
            if (results.size() == sources.size()) {

                pending.clear();

                final TreeMap<R, S> d = results;

                if (callback != null) {

                    callback.deliver(d, null);
                    callback = null;
                }
            }

        } else {

            for (final CancelHandle2 listener : pending) {

                listener.cancel();
            }

            pending.clear();

            if (callback != null) {

                callback.deliver(null, e);
                callback = null;

                if (e != null) {

                    onFailure();
                }
            }
         }
    }

    @Override
    public final synchronized void cancel() {

        for (final CancelHandle2 listener : pending) {

            listener.cancel();
        }

        pending.clear();
    }
}
