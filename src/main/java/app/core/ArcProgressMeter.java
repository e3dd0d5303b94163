/*
 * Builds a composite meter layer: the constructor creates a main text layer, left and top text
 * layers, a bottom scrolling label and an optional tick line, then adds them as children. A
 * DataSource polls the same device channel that the main text and tick line show. Each time
 * isLayoutPending finds a refreshed value, it passes that value to updateSlide, with NaN passed as
 * absent. After the inherited children are drawn, drawChildren records the polled channel's device
 * and channel in the supplied ChannelMap.
 */
package app.core;

public final class ArcProgressMeter extends RoundedButtonLayer {
    private final DataSource gauge;

    public ArcProgressMeter(ChartConfig2 config, float scale, int index, float maxTextSize, boolean reverse, boolean showTicks) {
        super(config, scale, index, maxTextSize, true, reverse);
        this.setLabelText(config.style.settings.formatDeltaLabel(-2147483644));
        // One channel object is shared by the gauge, the main text and the tick line, so all three
        // read the same source.
        DeviceChannel channel = new DeviceChannel(DeviceInfo.TYPE_1, -2147483644);
        this.gauge = new DataSource(config.processor, channel, false, false, null);
        this.mainSection = new TextLayer(config, scale,1.0F, 1.0F, channel, "+00", false, false);
        String text = config.style.settings.getStringById(4);
        ScrollingLabel label = new ScrollingLabel(config, scale, text, 1.0F, 0.0F, 0.0F, false, false);
        label.overrideText = text;
        label.cachedLayout = null;
        label.maxTextSize = maxTextSize;
        label.styleIndex = 9;
        this.bottomSection = label;
        this.leftSection = new TextLayer(config, scale, 1.0F,0.0F, new DeviceChannel(DeviceInfo.TYPE_1, 4), "000", false, false);
        this.topSection = new TextLayer(config, scale,1.0F, 1.0F, new DeviceChannel(DeviceInfo.TYPE_1, 4), "000", false, false);
        // showTicks is checked both here and before addChild, so the two checks must stay in step
        // or labelSection is added without being created here.
        if (showTicks) {
            this.labelSection = new TickLineDrawable(config, channel, UnitTable.toStorageUnit(10.0D, 9), false, false);
        }

        this.addChild(this.mainSection);
        this.addChild(this.leftSection);
        this.addChild(this.bottomSection);
        this.addChild(this.topSection);
        if (showTicks) {
            this.addChild(this.labelSection);
        }

        // textSection is not created in this constructor; it comes from the parent and is added
        // after every section built above.
        this.addChild(this.textSection);
    }

    @Override
    public final boolean isLayoutPending() {
        // The gauge is refreshed on every layout check, but the slide only changes when refresh
        // returns true; that same result also reports a pending layout even when the parent has
        // none.
        boolean pending = this.gauge.refresh();
        if (pending) {
            double value = this.gauge.lastValue;
            this.updateSlide(!Double.isNaN(value), value, false);
        }

        return super.isLayoutPending() || pending;
    }

    @Override
    public final void drawChildren(ChannelMap channelMap, int minPixels) {
        super.drawChildren(channelMap, minPixels);
        DeviceChannel channel = this.gauge.resolvedItem;
        if (channel != null) {
            int deviceId = channel.deviceSelector.id;
            int subDeviceId = channel.subDeviceId;
            int channelId = channel.channelId;
            // A device id of Integer.MAX_VALUE leaves the ChannelMap untouched, as does a gauge
            // with no resolved channel yet.
            if (deviceId != Integer.MAX_VALUE) {
                channelMap.addDevice(deviceId, 0);
                channelMap.addChannel(deviceId, subDeviceId, channelId, -1, false, false, false);
            }

        }
    }
}
