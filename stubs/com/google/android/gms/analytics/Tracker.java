// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics), which no registry
// serves. Each hit that the app sends is kept in sentHits, merged over the values set on the
// tracker; nothing leaves the process.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private final Map<String, String> values = new HashMap<>();
    private boolean advertisingIdCollection;
    public final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        this.advertisingIdCollection = enabled;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(values);
        hit.putAll(params);
        synchronized (sentHits) {
            sentHits.add(hit);
        }
    }
}
