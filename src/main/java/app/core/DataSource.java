package app.core;

/**
 * Follows a single numeric value of a device channel and keeps track of
 * its minimum and maximum.
 */
public final class DataSource implements AbstractProcessor.Callback
{
	private boolean pinned;
	private boolean initialized;
	private boolean reportChangesOnly;
	private final boolean keepAlive;

	private String cacheKey;

	private final DeviceChannel request;
	public DeviceChannel resolvedItem;

	private final AbstractProcessor store;
	private final Listener listener;

	public double lastValue;
	public double minValue;
	public double maxValue;

	private int resultIndex;

	/**
	 * Creates a source for the given channel; the channel is resolved on the
	 * first {@link #refresh()}.
	 *
	 * @param reportChangesOnly
	 *	- {@code false} to report every change of the value, not only a widened range
	 */
	public DataSource(
		final AbstractProcessor processor,
		final DeviceChannel info,
		final boolean reportChangesOnly,
		final boolean keepAlive,
		final Listener listener)
	{
		this.request = info;
		this.store = processor;
		this.reportChangesOnly = reportChangesOnly;
		this.keepAlive = keepAlive;
		this.listener = listener;

		// MAX_VALUE means the channel is not resolved yet. refresh retries the lookup on every
		// call until it gets an index.
		resultIndex = Integer.MAX_VALUE;
		lastValue = Double.NaN;
		minValue = Double.NaN;
		maxValue = Double.NaN;
		initialized = false;
	}

	/**
	 * Reads the current value of the channel and updates the range.
	 *
	 * @return {@code true} on the first call and whenever something worth reporting changed
	 */
	public final boolean refresh()
	{
		if (resultIndex == Integer.MAX_VALUE)
		{
			if (request.deviceSelector.equals(DeviceInfo.UNTYPED))
				resultIndex = store.lookupIndex(request.channelId);
			else
				resultIndex = store.indexOf(request.deviceSelector);

			if (resultIndex != Integer.MAX_VALUE)
			{
				resolvedItem = request.withDeviceId(resultIndex);
				cacheKey = ChannelKeys.format(
					resolvedItem.deviceSelector.id,
					resolvedItem.subDeviceId,
					resolvedItem.channelId);
			}
		}

		ValueCache cache = null;

		if (resultIndex != Integer.MAX_VALUE)
			cache = store.getAt(resultIndex);

		if (keepAlive)
		{
			// Runs at most once, and only after the key is known; pinned prevents a repeat.
			if (cacheKey != null && !pinned)
			{
				pinned = true;
				store.removeByName(cacheKey);
			}
		}

		// The first call always reports, even when no value is available.
		boolean updated =
			!initialized;
		initialized = true;

		final double value = cache != null
			? cache.getDoubleForPair(request.subDeviceId, request.channelId)
			: Double.NaN;

		// NaN != NaN is true, so while no value is available this branch runs on every call. With
		// reportChangesOnly false, every such call then reports.
		if (lastValue != value)
		{
			lastValue = value;

			// With reportChangesOnly, a change inside the range is not reported. For example, with
			// a range of 2 to 8, a value of 5 is silent and 9 reports.
			if (!Double.isNaN(lastValue))
				updated = updateRange(lastValue);

			if (!reportChangesOnly)
				updated = true;
		}

		return updated;
	}

	/**
	 * Updates the logged minimum and maximum bounds if the supplied parameter
	 * breaches existing thresholds.
	 */
	private boolean updateRange(final double value)
	{
		// NaN is ignored so it never becomes a bound.
		if (Double.isNaN(value))
			return false;

		boolean updated = false;

		if (Double.isNaN(minValue) || value < minValue)
		{
			minValue = value;
			updated = true;
		}

		if (Double.isNaN(maxValue) || value > maxValue)
		{
			maxValue = value;
			updated = true;
		}

		return updated;
	}

	@Override
	public final void onSwapped(DataSeries source, DataSeries destination)
	{
	}

	@Override
	public final void onChanged(String id, RecordBuffer item)
	{
		// Only the resolved channel's key matches; both null also counts as a match.
		if (cacheKey != null && id != null ? cacheKey.equals(id) : cacheKey == null && id == null)
		{
			boolean updated = updateRange(
				item.findDouble(200));

			// The non-short-circuit | makes the second value update the range even when the first
			// already widened it.
			updated =
				updateRange(item.findDouble(201)) | updated;

			if (updated && listener != null)
				listener.onUpdated();
		}
	}

	/**
	 * Called when the tracked range widens after a change of the channel's data.
	 */
	public interface Listener
	{
		void onUpdated();
	}
}
