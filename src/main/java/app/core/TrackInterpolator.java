package app.core;

import java.util.Collection;

/**
 * Keeps a time cursor over a cached window of the source's samples. getValue returns a sample
 * time, not a sample value.
 */
public final class TrackInterpolator implements Series
{
	public TrackInterpolator(
			TrackSession source,
			StatsSeriesGroup.UpdateMode updateMode,
			int sampleRateHz,
			int channelCount,
			Collection<ChannelMap.ChannelEntry> channels,
			int discardedSamples,
			double smoothingTime)
	{
		this.source       = source;
		this.updateMode   = updateMode;
		// A non-positive smoothing time falls back to 0.1. It is the step used for steady-rate
		// series.
		this.smoothingΔt  = smoothingTime > 0.0 ? smoothingTime : 0.1;
		this.currentΔt    = Double.NaN;
		this.currentIndex = 0;

		this.cachedData = new SeriesData(null, sampleRateHz, channelCount, true, false);
		this.cachedData.configure(20, false);

		for (ChannelMap.ChannelEntry entry : channels)
			this.cachedData.addChannel(entry.channelId);
	}

	/*
		Series
	 */

	@Override
	public final void setTime(double timeΔt) {

		this.currentΔt = timeΔt;

		if (this.cachedData.invalid) {
			this.currentIndex = 0;
			this.cachedData.load(source, this.currentΔt, 1000);
		}
		else {
			// This reloads only when the cache is empty, or when the time is inside the series but
			// outside the loaded window. A time outside the whole series keeps the current window.
			DataSeries ds = this.cachedData.timeSeries;
			if (ds == null) {
				this.currentIndex = 0; // Nothing loaded yet.
				this.cachedData.load(source, this.currentΔt, 1000);
			}
			else if (!(ds.startTime > this.currentΔt) && !(ds.endTime < this.currentΔt)
					&& (ds.loadedStartTime > this.currentΔt || ds.loadedEndTime < this.currentΔt)) {
				this.currentIndex = 0; // Inside the series, but outside the loaded part.
				this.cachedData.load(source, this.currentΔt, 1000);
			}
		}
	}

	@Override
	public final double getValue() {

		DataSeries ds = this.cachedData.timeSeries;
		if (ds == null)
			return Double.NaN;

		// Handle steady rate series.
		if (this.updateMode == StatsSeriesGroup.UpdateMode.SteadyUpdateRateWithLaps ||
			this.updateMode == StatsSeriesGroup.UpdateMode.SteadyUpdateRateWithoutLaps)
		{
			// The result is currentΔt + step − s. A time past the series end gives NaN.
			double s = Interpolation.remainder(this.currentΔt, this.smoothingΔt);
			double t = this.currentΔt + this.smoothingΔt - s;
			return t > ds.endTime ? Double.NaN : t;
		}

		// Handle irregular rate series.
		this.currentIndex = findIndex(this.currentΔt, this.currentIndex);
		// Integer.MAX_VALUE means the time is past the cached samples. One reload is tried, and a
		// second miss gives NaN.
		if (this.currentIndex == Integer.MAX_VALUE) {

			// The current time is not in the cache, so we must reload it.
			this.currentIndex = 0;
			this.cachedData.load(this.source, this.currentΔt, 1000);
			this.currentIndex = findIndex(this.currentΔt, this.currentIndex);

			ds = this.cachedData.timeSeries;
			if (ds == null)
				return Double.NaN;
		}

		if (this.currentIndex == Integer.MAX_VALUE)
			return Double.NaN;

		final int index = this.currentIndex;
		return ds.values == null || index < 0 || index >= ds.mLength ? Double.NaN : ds.values[index];
	}

	/*
		Private
	 */

	private final TrackSession source;
	private double smoothingΔt;

	private StatsSeriesGroup.UpdateMode updateMode;
	public SeriesData cachedData;
	double currentΔt;
	private int currentIndex;

	/**
	 * The hinted index and the one after it are checked before falling back to indexOf, so small
	 * forward steps stay cheap. A NaN time counts as later than timeΔt, so that index is returned.
	 * Past mLength, Integer.MAX_VALUE is returned.
	 */
	private int findIndex(double timeΔt, int index) {

		DataSeries ds = this.cachedData.timeSeries;
		if (ds == null || index >= ds.mLength)
			return Integer.MAX_VALUE;

		double searchTime = ds.values == null || index < 0 || index >= ds.mLength ? Double.NaN : ds.values[index];
		if (!(searchTime <= timeΔt))
			return index;

		if (++index >= ds.mLength)
			return Integer.MAX_VALUE;

		searchTime = ds.values == null || index < 0 || index >= ds.mLength ? Double.NaN : ds.values[index];
		if (!(searchTime <= timeΔt))
			return index;

		return ds.indexOf(false, timeΔt);
	}
}
