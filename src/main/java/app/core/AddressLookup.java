package app.core;

import java.util.List;

/**
 * Every lookup is asynchronous and returns a Task instead of blocking.
 */
public interface AddressLookup {
    Task<List<Candidate>> reverseGeocode(double lat, double lng);

    Task<String> formatAddress(double lat, double lng);

    Task<Candidate> fetchLocation(long placeId);
}
