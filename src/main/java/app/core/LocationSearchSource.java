/*
 * Answers location-based lookups: addresses come from the location provider, and nearby or single
 * trap lines come from the data registry. Each registry response is mapped to the track data of
 * its payload. When offline, getTrapLine skips the registry and returns a task, already completed
 * with a null result, built on this source's own scheduler.
 */
package app.core;

import java.util.List;

public final class LocationSearchSource implements AddressLookup {
    private final AppContext context;
    private final Scheduler scheduler;

    public LocationSearchSource(AppContext context) {
        this.context = context;
        BaseClient host = this.context.getFileHelper();
        this.scheduler = new Scheduler(host, false, null, false);
    }

    @Override
    public final Task<String> formatAddress(double latitude, double longitude) {
        return this.context.getLocationProvider().lookup(latitude, longitude);
    }

    @Override
    public final Task<List<TrapLine>> getNearbyTrapLines(double latitude, double longitude) {
        return (Task) this.context.getDataRegistry().findNearby(false, latitude, longitude).then(new Task.Mapper() {
            @Override
            public final Object map(Object result) {
                return ((ApiResponses.TracksPayload) result).tracks;
            }
        });
    }

    /** Whether the phone has a network connection (the library can be asked). */
    private static boolean isOnline() {
        // A missing connectivity service or no active network counts as offline.
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) AppSingleton.getInstance().context
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    @Override
    public final Task<TrapLine> getTrapLine(long id) {
        Task task;
        // Offline, no request is made, and callers receive a completed task holding null, so they
        // must treat null as no trap line.
        if (!isOnline()) {
            Scheduler scheduler = this.scheduler;
            task = new Task<>(scheduler);
            task.result = null;
            task.completed = true;
        } else {
            task = this.context.getDataRegistry().findById(id).then(new Task.Mapper() {
                @Override
                public final Object map(Object result) {
                    return ((ApiResponses.TrackPayload) result).track;
                }
            });
        }
        return task;
    }
}
