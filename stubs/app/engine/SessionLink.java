package app.engine;

import app.core.CacheEntry;
import app.core.Device;

/**
 * Part of the stand-in for the native engine (see SessionEngine): the link of a lap range in one
 * store to a lap range in another (start and end time in s, start and end distance in m; an open
 * lap's end is NaN), which gives the time difference of a lap to its reference lap by distance.
 */
public final class SessionLink extends Device {
    final SessionEngine first;
    final double firstStartX, firstEndX, firstStartY;
    final SessionEngine second;
    final double secondStartX, secondEndX, secondStartY;

    public SessionLink(CacheEntry first, double firstStartX, double firstEndX, double firstStartY,
            CacheEntry second, double secondStartX, double secondEndX, double secondStartY) {
        this.first = (SessionEngine) first;
        this.firstStartX = firstStartX;
        this.firstEndX = firstEndX;
        this.firstStartY = firstStartY;
        this.second = (SessionEngine) second;
        this.secondStartX = secondStartX;
        this.secondEndX = secondEndX;
        this.secondStartY = secondStartY;
    }

    /**
     * The time (s) that the sample's lap has taken to its lap distance, less the time that the
     * other lap took to the same distance; positive when slower, NaN outside either lap.
     */
    double timeDifference(SessionEngine store, SessionEngine.Sample sample) {
        boolean inFirst = store == first && sample.time >= firstStartX
                && (Double.isNaN(firstEndX) || sample.time <= firstEndX);
        SessionEngine other = inFirst ? second : first;
        double ownStartX = inFirst ? firstStartX : secondStartX, ownStartY = inFirst ? firstStartY : secondStartY;
        double otherStartX = inFirst ? secondStartX : firstStartX, otherStartY = inFirst ? secondStartY : firstStartY;
        double otherEndX = inFirst ? secondEndX : firstEndX;
        double otherTime = other.timeAt(otherStartY + sample.distance - ownStartY);
        if (Double.isNaN(otherTime) || (!Double.isNaN(otherEndX) && otherTime > otherEndX)) return Double.NaN;
        return (sample.time - ownStartX) - (otherTime - otherStartX);
    }
}
