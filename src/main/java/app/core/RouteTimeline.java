/*
 * Builds an ordered list of stops from the laps: each lap's start, its splits and, usually, its
 * end. It then tracks a current distance through setTime, and getValue returns the distance of the
 * next stop after it. stopIndex only ever moves forward, so setTime relies on calls coming in
 * non-decreasing order.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Timeline of the route.
 */
public final class RouteTimeline implements Series {

    List<Stop> stops;
    int stopIndex;
    double currentDistance;

    public RouteTimeline(List<Lap> laps, int totalTimeSeconds) {
        stops = new ArrayList<Stop>();
        stopIndex = 0;
        // NaN until setTime is first called; every comparison with NaN is false, so getValue
        // returns NaN before then.
        currentDistance = Double.NaN;
        for (Lap lap: laps) {
            stops.add(new Stop(lap.order, lap.start.value.mName, lap.start.offsetX, false));
            for (int i = 0; i < lap.splits.size(); i++) {
                Edge edge = lap.splits.get(i);
                stops.add(new Stop(lap.order, edge.value.mName, edge.offsetX, false));
            }
            // End markers of types 1, 3 and 5 are only added on the last lap.
            if (lap.end != null) {
                int type = lap.end.value.type;
                // End markers of types 1, 3 and 5 are skipped on every lap except the last; all
                // other end types are added on every lap.
                if (!(((type == 1) ||
                    (type == 3) ||
                    (type == 5)) &&
                    (laps.indexOf(lap) != laps.size() - 1))) {
                    stops.add(new Stop(lap.order, lap.end.value.mName, lap.end.offsetX, true));
                }
            }
        }
    }

    @Override
    public void setTime(double offsetX) {
        currentDistance = offsetX;
        // Advances from where the last call stopped to the first stop whose distance is at least
        // the new value. For example, with stops at 0, 100 and 250, setTime(120) leaves stopIndex
        // at 2; a later smaller value does not move it back.
        for (;stopIndex < stops.size(); stopIndex++) {
            Stop p = stops.get(stopIndex);
            if (currentDistance <= p.distance) {
                break;
            }
        }
    }

    @Override
    public double getValue() {
        double nextDistance = Double.NaN;
        for (int i = stopIndex; i < stops.size(); i++) {
            Stop stop = stops.get(i);
            // A strict comparison, so a stop exactly at the current distance is passed over: with
            // stops at 0, 100 and 250 and a current distance of 250, getValue returns NaN.
            if (currentDistance < stop.distance) {
                nextDistance = stop.distance;
                break;
            }
        }
        return nextDistance;
    }

    final class Stop {
        /**
         * Holds the lap's order rather than a position in stops.
         */
        int index;
        String name;
        double distance;
        /**
         * True only for lap end markers.
         */
        boolean isLast;

        Stop(int index, String name, double offsetX, boolean isLast) {
            this.index = index;
            this.name = name;
            this.distance = offsetX;
            this.isLast = isLast;
        }
    }
}
