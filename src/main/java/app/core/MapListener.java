package app.core;

/**
 * What a map implementation reports to its presenter (BaseMapFragment hands the presenter to the
 * map as its callback).
 */
public interface MapListener {
    /** The map's centre or zoom changed. */
    void onMapChanged();

    /** A tap on the map that hit no marker. */
    void onMapClicked();

    /** A tap on a marker. */
    void onMarkerClicked(MarkerItem item);
}
