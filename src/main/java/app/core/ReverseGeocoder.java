package app.core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

/**
 * Finds the address of a position with the platform's geocoder, on a thread of its own.
 */
public final class ReverseGeocoder implements AddressLookup2 {
    private final Context context;
    private final Scheduler scheduler;

    public ReverseGeocoder(Context context, BaseClient client) {
        this.context = context;
        this.scheduler = new Scheduler(client, true, ReverseGeocoder.class.getSimpleName(), true);
    }

    /**
     * The first address line at the position, given in degrees times 6e6 as sessions store it;
     * null when the geocoder knows none.
     */
    @Override
    public Task<String> lookup(final double lat, final double lon) {
        Task<String> task = new Task<String>(scheduler);
        task.action = new AbstractTask<String>() {
            @Override
            public void execute() {
                try {
                    List<Address> addresses = new Geocoder(context).getFromLocation(lat / 6e6d, lon / 6e6d, 1);
                    String line = null;
                    if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                        line = addresses.get(0).getAddressLine(0);
                    }
                    finish(line, null);
                } catch (IOException | IllegalArgumentException e) {
                    finish(null, e);
                }
            }
        };
        return task;
    }
}
