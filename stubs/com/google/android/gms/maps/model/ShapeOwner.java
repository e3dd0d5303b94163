// Part of the Google Maps stand-in (Google Maps is not served by any registry): what a marker,
// line, polygon, circle or tile overlay tells the map that holds it. Not a Maps API type.
package com.google.android.gms.maps.model;

public interface ShapeOwner {
    /** The shape was taken off the map. */
    void removed(Object shape);

    /** The shape changed and the map should be drawn again. */
    void changed();
}
