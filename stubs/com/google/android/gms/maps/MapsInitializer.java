// Stand-in for Google Maps (com.google.android.gms.maps.MapsInitializer), which no registry
// serves. The stand-in map needs no set-up; it answers success (0).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        return 0;
    }
}
