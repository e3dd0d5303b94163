package app.core;

/**
 * A channel equation resolved by a FrameSink: reading sample gives the equation's value for the
 * raw bytes last written to the sink's "raw" field.
 */
public final class SensorValue {
    public final Reading sample;

    public SensorValue(Reading sample) {
        this.sample = sample;
    }

    public interface Reading {
        double value();
    }
}
