package app.core;

/**
 * A component of a StatsSeriesGroup that is moved to a time (or distance) and then tells the next
 * point at which it has a value, NaN when it has none.
 */
public interface Series {
    void setTime(double time);

    double getValue();
}
