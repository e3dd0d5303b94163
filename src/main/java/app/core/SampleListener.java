/*
 * Callback for one sample: target, time, axis, coordinates and radius.
 */
package app.core;

public interface SampleListener {
    void onSample(DrawTarget event, float time, float axis, double x, double y, double z, double radius);
}
