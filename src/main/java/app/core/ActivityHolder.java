package app.core;

import android.os.Bundle;

/**
 * The lifecycle of a view whose implementation is created later (the map view): the host forwards
 * its own lifecycle calls to it.
 */
public interface ActivityHolder {
    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onLowMemory();

    void onSaveInstanceState(Bundle outState);
}
