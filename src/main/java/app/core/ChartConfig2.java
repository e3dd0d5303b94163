package app.core;

/**
 * What the gauge nodes of one gauge page or video overlay draw with: the processor that feeds
 * them values, the style that gives sizes, colors, paints and strings, and the kind of page.
 * createNode builds the node for one gauge setting.
 */
public final class ChartConfig2 {
    public enum WidgetKindValue {
        Default,
        LiveGauge,
        VideoOverlay,
    }

    /** Channel of the GPS satellites: their count, and per satellite its azimuth, elevation and snr. */
    static final int SATELLITES = 30002;

    public final AbstractProcessor processor;
    public final ChartStyle style;
    public final WidgetKindValue kind;
    /**
     * Whether gauges of type 3 (the picture-in-picture video frame) are shown; processors pass it
     * to addEntry as the answer for that type.
     */
    public boolean pipPlaceholderVisible;
    /** Numeric gauges made while this is set take the secondary background color. */
    public boolean secondaryMode;

    public ChartConfig2(final AbstractProcessor processor, final ChartStyle style, final WidgetKindValue kind) {
        this.processor = processor;
        this.style = style;
        this.kind = kind;
    }

    /**
     * Width to height ratio a gauge asks for: analog dials are round, numeric boxes and timers are
     * wider than tall.
     */
    public static float measureGauge(final GaugeConfig gauge) {
        switch (gauge.type) {
            case 1:
                return gauge.analog && (gauge.isDisplayable() || gauge.selector.channelId == SATELLITES) ? 1.0f : 1.6f;
            case 2:
                return 2.4f;
            default:
                return 1.0f;
        }
    }

    /**
     * Builds the node for one gauge. timerMode picks the mode of a timer gauge (0: its first
     * enabled mode); deviceIndex, unless Integer.MAX_VALUE, binds the channel to that device.
     * Returns null when the gauge shows nothing.
     */
    public final BaseLayer createNode(final int timerMode, final boolean combined, final int deviceIndex, final GaugeConfig gauge) {
        switch (gauge.type) {
            case 1: {
                final DeviceChannel channel = deviceIndex != Integer.MAX_VALUE ? gauge.selector.withDeviceId(deviceIndex) : gauge.selector;
                final String label = style.settings.formatDeltaLabel(channel.channelId);
                // The satellites channel shown analog is the sky view of the satellites in use.
                if (gauge.analog && channel.channelId == SATELLITES) {
                    final ClipShapeNode sky = new ClipShapeNode(this, ClipShapeNode.ShapeType.Circle, 1.0f, 1.0f, 0);
                    sky.addChild(new CompassDial(this, channel.deviceSelector));
                    return sky;
                }
                if (gauge.analog && gauge.isDisplayable()) {
                    final ArcGaugeView arc = new ArcGaugeView(this, channel, gauge.scaleToMinMax);
                    arc.addChild(new ScrollingLabel(this, 1.0f, label, 1.0f, 0.5f, 0.5f, false, false));
                    arc.addChild(new TextLayer(this, 1.0f, 0.5f, 0.5f, channel, "-", false, false));
                    final String unit = style.settings.getUnitSymbol(channel.channelId);
                    arc.addChild(new ScrollingLabel(this, 1.0f, unit != null ? unit : "", 1.0f, 0.5f, 0.5f, false, false));
                    final ClipShapeNode frame = new ClipShapeNode(this, ClipShapeNode.ShapeType.Circle, 1.0f, 1.0f, 0);
                    frame.addChild(arc);
                    return frame;
                }
                final TextLayer value = new TextLayer(this, 1.0f, 0.5f, 0.5f, channel, "-", false, false);
                return new RoundedTextBox(this, 1.0f, secondaryMode ? 1 : 0, 10.0f, channel.deviceSelector, 0, label, value, false);
            }
            case 2: {
                final int mode = gauge.resolveTimerMode(timerMode);
                return mode != 0 ? new TimeDeltaGroup(this, 1.0f, 0, mode, 10.0f, false) : null;
            }
            case 3:
                return new ClipShapeNode(this, ClipShapeNode.ShapeType.RoundedRect, 1.0f, gauge.backgroundAlpha, 1);
            default:
                return null;
        }
    }
}
