package app.core;

/**
 * The gauge clusters (video overlays) kept in the app's settings, one JSON list per cluster id
 * (ClusterIds). A cluster never saved holds the default gauges: the speed, the lap timers and,
 * where the hardware encoder draws a second video, the picture-in-picture place.
 */
public final class ClusterStore {
    private ClusterStore() {
    }

    private static String key(int clusterId) {
        return "videoOverlayGaugeCluster" + clusterId;
    }

    public static GaugeList load(AppContext context, int clusterId, boolean hardware) {
        String json = context.settings.preferences.getString(key(clusterId), null);
        GaugeList list = json == null ? null : context.getFileHelper().createResult().fromJson(json, GaugeList.class);
        if (list == null) {
            list = new GaugeList();
            commit(list, hardware);
        }
        return list;
    }

    /** Writes the cluster when it or one of its gauges changed. */
    public static void save(AppContext context, int clusterId, GaugeList list) {
        LocationTracker.saveIfDirty(context, key(clusterId), list);
    }

    /** Puts the default gauges back into the cluster. */
    public static void commit(GaugeList list, boolean hardware) {
        GaugeList defaults = new GaugeList();
        GaugeConfig speed = GaugeConfig.createNumeric(1, DeviceInfo.GPS, Integer.MAX_VALUE, 4);
        speed.analog = true;
        speed.position = new StatusFlags(1, 2, true);
        speed.sizePercent = 0.8f;
        speed.backgroundAlpha = 0.3f;
        defaults.add(speed);
        GaugeConfig timers = GaugeConfig.createSingleTimer(2, 1);
        timers.setTimerMode(2, true);
        timers.setTimerMode(3, true);
        timers.position = new StatusFlags(2, 2, true);
        timers.sizePercent = 0.7f;
        timers.backgroundAlpha = 0.3f;
        defaults.add(timers);
        if (hardware) {
            GaugeConfig pip = GaugeConfig.createTimerDefault(new StatusFlags(2, 1, true));
            pip.id = 3;
            defaults.add(pip);
        }
        list.setGauges(defaults.gauges);
    }
}
