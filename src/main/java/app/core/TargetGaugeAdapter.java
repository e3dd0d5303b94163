/*
 * Shows an integer from the processor's current value cache as label text and registers the
 * channels that value depends on. isLayoutPending reads the value on each call and rebuilds the
 * text only when it differs from the last one seen. drawChildren adds the channel registrations
 * after the base drawing.
 */
package app.core;

public final class TargetGaugeAdapter extends ScrollingLabel
{
	private final ChartConfig2 context;

	private final int pid;

	private final boolean extended;

	private int lastValue;

	public TargetGaugeAdapter(ChartConfig2 gaugeConfig, float layoutWidth, int pid, boolean extended)
	{
		super(gaugeConfig, layoutWidth, "000", 1.0f, 0.0f, 0.5f, true, true);
		this.context = gaugeConfig;
		this.pid = pid;
		this.extended = extended;
		// Starting at Integer.MAX_VALUE means the first read of any other value counts as a
		// change.
		this.lastValue = Integer.MAX_VALUE;
		this.styleIndex = 3;
		// Size entries 11 and 12 set the minimum and the current horizontal scale, and either
		// falls back to 0 when absent.
		Float minScale = this.context.style.sizes.get(11);
		this.minScaleX = ((minScale == null) ? 0.0f : minScale.floatValue());
		Float scale = this.context.style.sizes.get(12);
		this.scaleX = ((scale == null) ? 0.0f : scale.floatValue());
		// The text shows a formatted 0 until a value arrives.
		this.overrideText = this.context.style.settings.formatInteger(0, false);
		this.cachedLayout = null;
	}

	@Override
	public final boolean isLayoutPending()
	{
		// Updates the text whenever the cached value of the pid changes
		boolean invalid = false;
		boolean ext;
		ValueCache cache = this.context.processor.getCurrent();
		if (cache != null)
		{
			// The extended id is chosen anew on each call, so the label switches ids once a
			// session distance becomes active.
			ext = (this.extended && SessionDistance.isActive(this.context.processor));
			int id = StatusCodes.successCode(this.pid, ext);
			int raw = cache.getInt(id);
			if (raw != this.lastValue)
			{
				this.lastValue = raw;
				invalid = true;
				// A cached Integer.MAX_VALUE counts as no value and is shown as 0.
				if (raw == Integer.MAX_VALUE)
				{
					this.overrideText = this.context.style.settings.formatInteger(0, false);
					// Dropping the cached layout forces it to be rebuilt with the new text.
					this.cachedLayout = null;
				}
				else
				{
					this.overrideText = this.context.style.settings.formatInteger(raw, false);
					this.cachedLayout = null;
				}
			}
			else
			{
				invalid = false;
			}
		}
		// The base check runs even when there is no cache, so its pending state is always
		// reported.
		ext = super.isLayoutPending();
		return ext || invalid;
	}

	@Override
	public final void drawChildren(ChannelMap channels, int id)
	{
		super.drawChildren(channels, id);

		// An id of Integer.MAX_VALUE registers nothing beyond the base drawing.
		if (id != Integer.MAX_VALUE)
		{
			// Registers the pid's channels, plus two fixed channels when extended
			int maxID = StatusCodes.successCode(this.pid, false);
			if (id != Integer.MAX_VALUE)
			{
				channels.addDevice(id, 0);
				channels.addChannel(id, Integer.MAX_VALUE, maxID, -1, false, false, false);
			}

			if (this.extended)
			{
				// In extended mode the extended id and the two fixed ids are registered under the
				// same device id.
				int mindID = StatusCodes.successCode(this.pid, true);
				if (id != Integer.MAX_VALUE)
				{
					channels.addDevice(id, 0);
					channels.addChannel(id, Integer.MAX_VALUE, mindID, -1, false, false, false);
				}
				if (id != Integer.MAX_VALUE)
				{
					channels.addDevice(id, 0);
					channels.addChannel(id, Integer.MAX_VALUE, 32014, -1, false, false, false);
				}
				if (id != Integer.MAX_VALUE)
				{
					channels.addDevice(id, 0);
					channels.addChannel(id, Integer.MAX_VALUE, 32013, -1, false, false, false);
				}
			}
		}
	}
}
