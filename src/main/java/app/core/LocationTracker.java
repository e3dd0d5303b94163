/*
 * Holds two separate pieces. A static helper writes a GaugeList to preferences as JSON when the
 * list or any of its gauges is dirty. A tracker mirrors latitude, longitude and heading into one
 * PositionElement series on a ChartHost. Callers set the public fields and then call updateMarker,
 * which creates the element on the first valid position and hides it when the position becomes
 * invalid.
 */
package app.core;

import java.util.Iterator;

public final class LocationTracker {
    private PositionElement positionElement;
    private ChartHost chartHost;
    private float radius;
    private int markerType;
    public double heading;
    public double latitude;
    public double longitude;

    public LocationTracker() {
    }

    /**
     * All dirty flags are cleared before writing, so a second call with no changes writes nothing;
     * the whole list is serialized under key, not only the changed gauges.
     */
    public static void saveIfDirty(AppContext context, String key, GaugeList gaugeList) {
        boolean needsPersist = gaugeList.dirty;
        if (!needsPersist) {
            Iterator it = gaugeList.gauges.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (((GaugeConfig) it.next()).dirty) {
                    needsPersist = true;
                    break;
                }
            }
        }
        if (needsPersist) {
            gaugeList.dirty = false;
            Iterator it2 = gaugeList.gauges.iterator();
            while (it2.hasNext()) {
                ((GaugeConfig) it2.next()).dirty = false;
            }
            Prefs.PrefsEditor edit = context.settings.preferences.edit();
            edit.putString(key, context.getFileHelper().createResult().toJson(gaugeList, GaugeList.class));
            edit.apply();
            AppSettings settings = context.settings;
            // The settings listeners are told after every write, as AppSettings' own setters do.
            // Nothing is told when nothing was saved.
            settings.listeners.forEachLive(new SettingsNotifier(settings));
        }
    }

    public LocationTracker(ChartHost chartHost, float f, int i) {
        this.chartHost = chartHost;
        this.positionElement = null;
        this.radius = f;
        // NaN marks each value as not yet known.
        this.heading = Double.NaN;
        this.latitude = Double.NaN;
        this.longitude = Double.NaN;
        this.markerType = i;
        updateMarker();
    }

    public void updateMarker() {
        // An invalid position hides a visible marker once; later calls find it hidden and return
        // at once.
        if (!ScaledCoordinate.isValid(this.latitude, this.longitude)) {
            if (this.positionElement != null && this.positionElement.visible) {
                this.positionElement.visible = false;
                this.chartHost.setSeriesVisible(this.positionElement, false);
                return;
            }
            return;
        }
        // A NaN heading is drawn as 0.
        double d2 = 0.0d;
        if (!Double.isNaN(this.heading)) {
            d2 = this.heading;
        }
        // The first valid position creates and adds the element; lowerBound and upperBound carry
        // latitude and longitude.
        if (this.positionElement == null) {
            this.positionElement = new PositionElement(this.markerType);
            this.positionElement.radius = this.radius;
            this.positionElement.lowerBound = this.latitude;
            this.positionElement.upperBound = this.longitude;
            this.positionElement.value = d2;
            this.chartHost.addSeries(this.positionElement);
            return;
        }
        this.positionElement.lowerBound = this.latitude;
        this.positionElement.upperBound = this.longitude;
        this.positionElement.value = d2;
        this.positionElement.visible = true;
        this.chartHost.setSeriesVisible(this.positionElement, false);
    }
}
