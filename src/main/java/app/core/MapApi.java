package app.core;

import android.os.Bundle;

/**
 * The state of a map that outlives one map implementation: saved into a Bundle and restored from
 * it (BaseMapFragment carries it across a switch of map provider and through the fragment's saved
 * state).
 */
public interface MapApi {
    void saveState(Bundle state);

    void restoreState(Bundle state);
}
