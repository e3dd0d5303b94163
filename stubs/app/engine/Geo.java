package app.engine;

import java.util.List;

/**
 * Part of the stand-in for the native engine (see SessionEngine): the geometry of positions in
 * degrees x 6e6, line crossings and interpolation along a stream.
 */
final class Geo {
    private static final double SCALE = 6e6;
    private static final double EARTH_RADIUS = 6371000.0;

    private Geo() {
    }

    /** Metres between the positions of two samples. */
    static double distance(SessionEngine.Sample a, SessionEngine.Sample b) {
        return metres(a.get(44), a.get(45), b.get(44), b.get(45));
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1 / SCALE), p2 = Math.toRadians(lat2 / SCALE);
        double dp = p2 - p1, dl = Math.toRadians((lon2 - lon1) / SCALE);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    /**
     * Where along the move from one sample to the next (0 exclusive to 1 inclusive) it crosses the
     * line, or NaN when it does not (or crosses a one-way line against its bearing).
     */
    static double crossing(SessionEngine.Line line, SessionEngine.Sample from, SessionEngine.Sample to) {
        double k = Math.cos(Math.toRadians(from.get(44) / SCALE));
        double px = from.get(45) * k, py = from.get(44);
        double rx = to.get(45) * k - px, ry = to.get(44) - py;
        double ax = line.y1 * k, ay = line.x1;
        double sx = line.y2 * k - ax, sy = line.x2 - ay;
        double denominator = rx * sy - ry * sx;
        if (denominator == 0) return Double.NaN;
        double t = ((ax - px) * sy - (ay - py) * sx) / denominator;
        double u = ((ax - px) * ry - (ay - py) * rx) / denominator;
        if (t <= 0 || t > 1 || u < 0 || u > 1) return Double.NaN;
        if (line.oneWay) {
            double b = Math.toRadians(line.bearing);
            if (rx * Math.sin(b) + ry * Math.cos(b) <= 0) return Double.NaN;
        }
        return t;
    }

    /** Where along the move it enters the circle of a point line, or NaN when it does not. */
    static double entering(SessionEngine.Line line, SessionEngine.Sample from, SessionEngine.Sample to) {
        double before = metres(from.get(44), from.get(45), line.x1, line.y1);
        double after = metres(to.get(44), to.get(45), line.x1, line.y1);
        return before > line.radius && after <= line.radius ? (before - line.radius) / (before - after) : Double.NaN;
    }

    /** The target channel where the source channel (rising in samples) has value; NaN outside. */
    static double interpolate(List<SessionEngine.Sample> samples, int source, int target, double value) {
        if (Double.isNaN(value) || samples.isEmpty()) return Double.NaN;
        int low = 0, high = samples.size() - 1;
        if (value < samples.get(low).get(source) || value > samples.get(high).get(source)) return Double.NaN;
        // the first sample at or past the value
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (samples.get(mid).get(source) < value) low = mid + 1; else high = mid;
        }
        SessionEngine.Sample here = samples.get(low);
        if (here.get(source) == value) return here.get(target);
        SessionEngine.Sample previous = samples.get(low - 1);
        double fraction = (value - previous.get(source)) / (here.get(source) - previous.get(source));
        return previous.get(target) + (here.get(target) - previous.get(target)) * fraction;
    }
}
