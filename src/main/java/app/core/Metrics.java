package app.core;

/**
 * The chart's bottom label band: the time-axis label height plus padding above and below
 * (dimensions 604 and 606 of the chart style). Grid lines, series paths and axis labels scale
 * against the scroller height minus this band (as AxisLabelLayer.labelMargin), and series labels
 * sit just above it.
 */
public final class Metrics {
    private Metrics() {
    }

    public static float getTopInset(ChartStyle style) {
        return style.getScaledDimension(604) + 2.0f * style.getScaledDimension(606);
    }

    public static float computeTopInset(ChartStyle style) {
        return getTopInset(style);
    }

    public static float computeBottomOffset(ChartStyle style) {
        return getTopInset(style);
    }
}
