/*
 * Turns each incoming value cache into a snapshot of lap figures for one Session. setValue reads
 * the double at input key 20 and, when ready, pins the session's limit fields to it. It then picks
 * the latest lap and its neighbours and writes orders and elapsed times into fixed slots of its
 * own ValueCache. ofSeries wraps an existing session unready, while ofGroup builds a new Session
 * over a subset of laps and starts ready. After the slots are written, a Signal for the current
 * and next lap is rebuilt and sent to the listener unless it matches the previous one.
 */
package app.core;

import java.util.List;
import java.util.Objects;

public final class IndicatorOutput extends CountedTracker
{
	private final BaseClient context;
	/**
	 * Session whose laps are read; when ready, setValue also writes its limit and cache fields.
	 */
	public final Session series;

	/**
	 * Signal last sent to the listener, compared with the next lap pair to suppress repeats and
	 * cleared, with a null notification, when no pair exists.
	 */
	private Signal lastSignal;
	/**
	 * Created once and rewritten in place by every setValue call that gets past the NaN check.
	 */
	private ValueCache values;

	/**
	 * ready decides whether setValue updates the series limit fields; reversed changes the slot
	 * 32014 codes and enables forwarding of key -2147483626 from the input.
	 */
	private boolean ready, reversed;
	/**
	 * NaN until the first input; a NaN value is stored here and setValue then returns without
	 * writing any slot.
	 */
	private double lastPrice;

	private IndicatorOutput(BaseClient client, Session series, boolean ready, boolean reversed, Listener listener)
	{
		super(listener);
		this.context = client;
		this.ready = ready;
		this.series = series;
		this.values = new ValueCache();
		this.lastPrice = Double.NaN;
		this.reversed = reversed;
		this.listener = listener;
	}

	/**
	 * Wraps an existing session without restricting it: ready is false, so setValue never writes
	 * the session's limit fields.
	 */
	public static IndicatorOutput ofSeries(BaseClient context, Session source, boolean reversed, Listener listener)
	{
		return new IndicatorOutput(context, source, false, reversed, listener);
	}

	/**
	 * Builds a view over a subset of laps. Integer.MAX_VALUE takes every lap and sets no parent. A
	 * negative key calls getLaps on the lap table before its byOrder lookup. Returns null when
	 * no lap matches, so callers must handle null.
	 */
	public static IndicatorOutput ofGroup(BaseClient context, LapState source, int key, boolean reversed, Listener listener)
	{
		IndicatorOutput result;
		List<Lap> laps;
		Session session;

		if (key == Integer.MAX_VALUE)
		{
			laps = source.lapHolder.laps;
			session = null;
		}
		else
		{
			if (key >= 0) laps = source.lapHolder.byOrder.get(key, null);
			else
			{
				// Called before the byOrder lookup below, and its result is discarded. Keep this
				// order.
				source.lapTable.getLaps();
				laps = source.lapTable.laps.byOrder.get(key, null);
			}
			// Any key other than Integer.MAX_VALUE makes the source session the parent of the new
			// one.
			session = source.series;
		}

		// An empty lap list is treated like a missing one and also yields null.
		if (laps == null || laps.size() == 0) result = null;
		else
		{
			// The new session copies mode and lapIndex from the source session and clears the four
			// cached lap fields to null.
			Session series = new Session(source, laps);
			series.parent = session;
			series.unrestricted = false;
			series.mode = source.series.mode;
			series.lapIndex = source.series.lapIndex;
			series.lastLap = null;
			series.bestLap = null;
			series.cachedBest = null;
			series.cachedFor = null;

			// The new session's own listener, if any, is notified before the session is wrapped.
			if (series.listener != null) series.listener.onChanged();

			// Group views start ready, so each setValue also writes the limit fields of this new
			// session.
			result = new IndicatorOutput(context, series, true, reversed, listener);
		}

		return result;
	}

	// Output keys: 32000-32014 are slots of the snapshot, -2147483626 is passed through from the input when reversed.
	@Override
	public final void setValue(int side, ValueCache input)
	{
		Lap curLap, prevLap, lastLap, nextLap;
		int curIndex;
		Edge endPoint, splitPoint;
		Trap zone;
		boolean copied;

		// A null input leaves the snapshot and lastSignal untouched.
		if (input == null) { }
		else
		{
			lastPrice = input.getDouble(20);

			if (Double.isNaN(lastPrice)) { }
			else
			{
				// Only ready outputs pin the session to the new value: limitTime takes lastPrice,
				// limitLap takes side, and changed records whether limitLap, the cached last index
				// or the finished flag moved.
				if (ready)
				{
					Session target = series;
					double reference = target.limitTime = lastPrice;
					boolean changed = false;

					target.limited = true;

					if (target.limitLap != side)
					{
						target.limitLap = side;
						changed = true;
					}

					int index = target.lastIndex();

					if (target.cachedLastIndex != index)
					{
						target.cachedLastIndex = index;
						changed = true;
					}

					int lastLapIndex = target.lastIndex();
					Lap last = (lastLapIndex == Integer.MAX_VALUE ? null : target.laps.get(lastLapIndex));

					if (last != null)
					{
						// The last lap counts as finished when it has an end at or before the
						// reference; an end offsetX of 100 gives true with reference 120 and false
						// with 90.
						boolean finished = (last.end != null && last.end.offsetX <= reference);

						if (target.cacheValid != finished)
						{
							target.cacheValid = finished;
							changed = true;
						}
					}

					// Any change clears the same four cached lap fields that ofGroup clears.
					if (changed)
					{
						target.lastLap = null;
						target.bestLap = null;
						target.cachedBest = null;
						target.cachedFor = null;
					}
				}

				// Integer.MAX_VALUE means no current lap: only 32008 and 32007 are written, and
				// the other lap slots keep what the previous call left.
				curIndex = series.lastIndex();
				curLap = null;
				nextLap = null;

				if (curIndex == Integer.MAX_VALUE)
				{
					values.putInt(32008, 0);
					values.putDouble(32007, Double.NaN);
				}
				else
				{
					List<Lap> laps = series.laps;

					curLap = laps.get(curIndex);
					// prevLap and lastLap are the laps one and two places before the current one,
					// null near the start of the list.
					prevLap = (curIndex > 0 ? laps.get(curIndex - 1) : null);
					lastLap = (curIndex >= 2 ? laps.get(curIndex - 2) : null);
					nextLap = series.getNextLap(curLap);

					// endPoint is the lap's end only when isWithinLimit accepts it; for laps using
					// splits the offset passed is NaN.
					endPoint = (curLap.end == null || !series.isWithinLimit(curLap.owner.session.index, !curLap.usesSplits && curLap.end != null ? curLap.end.offsetX : Double.NaN) ? null : curLap.end);
					splitPoint = null;

					// Scanning from the last split backwards makes splitPoint the latest split
					// that isWithinLimit accepts, or null.
					for (int i = curLap.splits.size() - 1; i >= 0; i--)
					{
						if (series.isWithinLimit(curLap.owner.session.index, curLap.splits.get(i).offsetX))
						{
							splitPoint = curLap.splits.get(i);
							break;
						}
					}

					// A finished current lap fills 32009/32010 and 32003/32004 from itself and
					// 32005/32006 from the previous lap. 32012 is its elapsed time minus the next
					// lap's, or 0.0 with no next lap. 32014 becomes 1.
					if (endPoint != null)
					{
						values.putInt(32010, curLap.order);
						values.putDouble(32009, (curLap.end == null ? Double.NaN : curLap.getElapsedTime()));

						values.putInt(32004, curLap.order);
						values.putDouble(32003, (curLap.end == null ? Double.NaN : curLap.getElapsedTime()));

						if (prevLap != null)
						{
							values.putInt(32006, prevLap.order);
							values.putDouble(32005, (prevLap.end == null ? Double.NaN : prevLap.getElapsedTime()));
						}
						else
						{
							values.putInt(32006, Integer.MAX_VALUE);
							values.putDouble(32005, Double.NaN);
						}

						values.putDouble(-2147483626, Double.NaN);

						if (nextLap != null) values.putDouble(32012, (curLap.end == null ? Double.NaN : curLap.getElapsedTime()) - (nextLap.end == null ? Double.NaN : nextLap.getElapsedTime()));
						else values.putDouble(32012, 0.0);

						values.putDouble(32013, Double.NaN);
						values.putInt(32014, 1);
					}
					else if (splitPoint != null)
					{
						values.putInt(32010, curLap.order);
						// Partial time from lap start to the split; a split at 250 with a start at
						// 200 gives 50.
						values.putDouble(32009, splitPoint.offsetX - curLap.start.offsetX);

						if (prevLap != null)
						{
							values.putInt(32004, prevLap.order);
							values.putDouble(32003, (prevLap.end == null ? Double.NaN : prevLap.getElapsedTime()));

							values.putInt(32006, prevLap.order);
							values.putDouble(32005, (prevLap.end == null ? Double.NaN : prevLap.getElapsedTime()));
						}
						else
						{
							values.putInt(32004, Integer.MAX_VALUE);
							values.putDouble(32003, Double.NaN);

							values.putInt(32006, Integer.MAX_VALUE);
							values.putDouble(32005, Double.NaN);
						}

						values.putDouble(32012, Double.NaN);
						values.putDouble(32013, Double.NaN);
						values.putInt(32014, 0);

						zone = splitPoint.value;

						// Only when not reversed, with the lap on side and a next lap present:
						// 32012 becomes the partial time minus the next lap's time at this zone.
						// If lastPrice is at most 15 past the split (for example 260 against 250
						// gives 10), 32013 takes that gap and 32014 becomes 2.
						if (!reversed && curLap.owner.session.index == side && nextLap != null)
						{
							double nextTime = nextLap.getTimeAt(zone);

							if (!Double.isNaN(nextTime))
							{
								values.putDouble(32012, splitPoint.offsetX - curLap.start.offsetX - nextTime);
							}

							double diff = lastPrice - splitPoint.offsetX;

							if (diff <= 15.0)
							{
								values.putDouble(32013, diff);
								values.putInt(32014, 2);
							}
						}
					}
					else
					{
						if (prevLap != null && prevLap.end != null)
						{
							// The previous lap has ended, so it fills both the 32009/32010 and
							// 32003/32004 pairs, and the lap before it fills 32005/32006.
							values.putInt(32010, prevLap.order);
							values.putDouble(32009, (prevLap.end == null ? Double.NaN : prevLap.getElapsedTime()));

							values.putInt(32004, prevLap.order);
							values.putDouble(32003, (prevLap.end == null ? Double.NaN : prevLap.getElapsedTime()));

							if (lastLap != null)
							{
								values.putInt(32006, lastLap.order);
								values.putDouble(32005, (lastLap.end == null ? Double.NaN : lastLap.getElapsedTime()));
							}
							else
							{
								values.putInt(32006, Integer.MAX_VALUE);
								values.putDouble(32005, Double.NaN);
							}

							values.putDouble(32012, Double.NaN);

							if (!Double.isNaN(prevLap.end == null ? Double.NaN : prevLap.getElapsedTime()))
							{
								Lap nextPrevLap = series.getNextLap(prevLap);
								if (nextPrevLap != null) values.putDouble(32012, (prevLap.end == null ? Double.NaN : prevLap.getElapsedTime()) - (nextPrevLap.end == null ? Double.NaN : nextPrevLap.getElapsedTime()));
								else values.putDouble(32012, 0.0);
							}

							double diff = lastPrice - prevLap.end.offsetX;

							// Within 15 of the previous lap's end and on side, 32014 becomes 3, or
							// 2 when reversed; otherwise 32013 is NaN and 32014 is 0.
							if (diff <= 15.0 && prevLap.owner.session.index == side)
							{
								values.putDouble(32013, diff);
								values.putInt(32014, (reversed ? 2 : 3));
							}
							else
							{
								values.putDouble(32013, Double.NaN);
								values.putInt(32014, 0);
							}
						}
						else if (prevLap != null)
						{
							// A previous lap without an end only puts its order in 32004 and
							// blanks the others; 32013 and 32014 are not written here, and with no
							// previous lap this branch writes nothing.
							values.putInt(32010, Integer.MAX_VALUE);
							values.putDouble(32009, Double.NaN);

							values.putInt(32004, prevLap.order);
							values.putDouble(32003, Double.NaN);

							values.putInt(32006, Integer.MAX_VALUE);
							values.putDouble(32005, Double.NaN);

							values.putDouble(32012, Double.NaN);
						}
					}

					// For a current lap without an accepted end on side, 32008 is its order and
					// 32007 is lastPrice minus its start (start 200, lastPrice 230 gives 30), NaN
					// for split-based laps or a missing start. Otherwise 32008 is the next order
					// and 32007 is NaN.
					if (endPoint == null && curLap.owner.session.index == side)
					{
						values.putInt(32008, curLap.order);
						values.putDouble(32007, lastPrice - (curLap.usesSplits || curLap.start == null ? Double.NaN : curLap.start.offsetX));
					}
					else
					{
						values.putInt(32008, curLap.order + 1);
						values.putDouble(32007, Double.NaN);
					}
				}

				// Records whether key -2147483626 was forwarded from the input; if not, the slot
				// is reset to NaN below.
				copied = false;

				// 32001/32002 describe the next lap, or hold NaN and Integer.MAX_VALUE when either
				// lap is missing.
				if (curLap == null || nextLap == null)
				{
					values.putInt(32002, Integer.MAX_VALUE);
					values.putDouble(32001, Double.NaN);
				}
				else
				{
					values.putInt(32002, nextLap.order);
					values.putDouble(32001, (nextLap.end == null ? Double.NaN : nextLap.getElapsedTime()));

					if (reversed && curLap.owner.session.index == side)
					{
						double forwarded = input.getDouble(-2147483626);

						if (!Double.isNaN(forwarded))
						{
							values.putDouble(-2147483626, forwarded);
							copied = true;
						}
						else copied = false;
					}
				}

				values.putInt(32000, series.mode);

				if (!copied) values.putDouble(-2147483626, Double.NaN);

				if (curLap != null && nextLap != null)
				{
					// All slots are already written at this point. A pair with the same tracks,
					// the same offsets (NaN matching NaN) and a previous signal that is not mirrored returns
					// without a new signal.
					if (lastSignal != null)
					{
						Signal previous = lastSignal;
						Edge curStart = curLap.start, curEnd = curLap.end;
						Edge nextStart = nextLap.start, nextEnd = nextLap.end;

						// Edges without an owner compare as a null track.
						TrackSession curTrack = (curStart.owner != null ? curStart.owner.owner : null);
						double curStartX = curStart.offsetX;
						double curEndX = (curEnd != null ? curEnd.offsetX : Double.NaN);
						double curStartY = curStart.offsetY;
						double curEndY = (curEnd != null ? curEnd.offsetY : Double.NaN);

						TrackSession nextTrack = (nextStart.owner != null ? nextStart.owner.owner : null);
						double nextStartX = nextStart.offsetX;
						double nextEndX = (nextEnd != null ? nextEnd.offsetX : Double.NaN);
						double nextStartY = nextStart.offsetY;
						double nextEndY = (nextEnd != null ? nextEnd.offsetY : Double.NaN);

						// NaN counts as equal to NaN
						boolean unchanged = Objects.equals(curTrack, previous.firstTarget)
								&& (Double.isNaN(curStartX) && Double.isNaN(previous.startX) || curStartX == previous.startX)
								&& (Double.isNaN(curEndX) && Double.isNaN(previous.endX) || curEndX == previous.endX)
								&& (Double.isNaN(curStartY) && Double.isNaN(previous.startY) || curStartY == previous.startY)
								&& (Double.isNaN(curEndY) && Double.isNaN(previous.endY) || curEndY == previous.endY)
								&& Objects.equals(nextTrack, previous.secondTarget)
								&& (Double.isNaN(nextStartX) && Double.isNaN(previous.secondStartX) || nextStartX == previous.secondStartX)
								&& (Double.isNaN(nextEndX) && Double.isNaN(previous.secondEndX) || nextEndX == previous.secondEndX)
								&& (Double.isNaN(nextStartY) && Double.isNaN(previous.secondStartY) || nextStartY == previous.secondStartY)
								&& (Double.isNaN(nextEndY) && Double.isNaN(previous.secondEndY) || nextEndY == previous.secondEndY)
								&& !previous.mirrored;

						// Returning here keeps lastSignal and skips the listener.
						if (unchanged) return;
					}

					// A mirrored previous signal always reaches this point, so it is replaced even
					// when the edges match.
					lastSignal = new Signal(this.context, curLap, nextLap);

					if (listener != null) listener.onChanged(lastSignal);
				}
				else if (lastSignal != null)
				{
					// The signal is dropped and the listener gets null once; later calls with no
					// pair send nothing, because lastSignal is already null.
					lastSignal = null;

					if (listener != null)
					{
						listener.onChanged(null);
					}
				}
			}
		}
	}

	@Override public final boolean isReady()
	{
		return this.ready;
	}

	@Override public final ValueCache getSnapshot()
	{
		// Returns the live cache rather than a copy, so later setValue calls change what callers
		// hold.
		return this.values;
	}

	@Override public final boolean isEmpty()
	{
		return series.laps.size() == 0;
	}
}
