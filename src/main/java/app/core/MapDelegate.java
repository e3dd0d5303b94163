/*
 * Controls a map view: reading the center and zoom, pausing and resuming, toggling scrolling,
 * moving or animating the camera with a Runnable, setting the map type, and fitting bounds with
 * padding.
 */
package app.core;

public interface MapDelegate {
    double getLatitude();
    double getLongitude();
    float getZoomLevel();
    void pause();
    void resume();
    boolean isScrollingEnabled();
    void setScrollingEnabled(boolean enable);
    void panTo(double lat,double lng);
    void animateTo(double lat,double lng,Runnable runnable);
    void setZoomLevel(float level);
    void setCenter(double lat,double lng);
    void setMapType(int typeNormal);
    void setBounds(BoundingBox boundingBox, float padding);
}
