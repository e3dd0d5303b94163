/*
 * Picks the lap that others are compared with, by mode. Mode 1 takes the fastest valid finished
 * lap, mode 2 a synthetic lap stitched from each section's best lap, and mode 3 the lap that
 * LapState gives for lapIndex. Results are cached in lastLap, bestLap, and cachedBest with
 * cachedFor; changed() drops them and tells the listener when the mode or a lap's validity is set.
 * When limited, best-lap searches exclude points past limitLap and limitTime unless unrestricted
 * is true. A session with a parent answers with its topmost ancestor's choice.
 */
package app.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Session
{
	private LapState state;
	public Lap lastLap;
	public Lap bestLap;
	public List<Lap> laps;
	/**
	 * findBestLapAfter's result for the lap in cachedFor, reused while that same lap is asked for.
	 */
	public Lap cachedBest;
	public Lap cachedFor;
	/**
	 * Order of the lap mode 3 compares with; Integer.MAX_VALUE means none.
	 */
	public int lapIndex;
	public Listener listener;
	public int mode;
	TrapLine trapLine;
	/**
	 * When limited, isWithinLimit admits only points in sessions before limitLap, or in limitLap
	 * at or before limitTime.
	 */
	double limitTime;
	int limitLap;
	boolean limited;
	boolean cacheValid;
	int cachedLastIndex;
	Session parent;
	/**
	 * True makes the best-lap searches ignore the limit.
	 */
	boolean unrestricted;

	/**
	 * A null list is replaced by an empty one; the session starts in mode 1 with no limit.
	 */
	public Session(LapState paramSessionState, List<Lap> paramList)
	{
		this.state = paramSessionState;
		if (paramList == null)
			paramList = new ArrayList();
		this.laps = paramList;
		this.mode = 1;
		this.limitTime = Double.NaN;
		this.limitLap = Integer.MAX_VALUE;
		this.limited = false;
		this.cachedLastIndex = Integer.MAX_VALUE;
		this.parent = null;
		this.unrestricted = true;
	}

	/**
	 * Leaves out the last lap if it has no end, so 5 laps with an unfinished last give 4; only the
	 * last lap is checked.
	 */
	public final int countFinished()
	{
		return (this.laps.size() <= 0) || (this.laps.get(-1 + this.laps.size()).end != null) ? this.laps.size() : -1 + this.laps.size();
	}

	/**
	 * Integer.MAX_VALUE when there are no laps. A negative search result r becomes -2 - r: -4
	 * gives 2, while -1 gives -1, which then becomes Integer.MAX_VALUE.
	 */
	public final int lastIndex()
	{
		int i = Integer.MAX_VALUE;
		int j = this.laps.size();
		if (j == 0)
			i = Integer.MAX_VALUE;
		else if (!this.limited)
			i = -1 + j;
		else
		{
			i = LapIndex.search(this.laps, this.limitLap, 20, this.limitTime);
			if (i < 0)
			{
				i = -2 - i;
				if (i < 0)
					i = Integer.MAX_VALUE;
			}
		}
		return i;
	}

	/**
	 * Kept in bestLap once built. For each adjacent pair of node traps it picks among the
	 * non-pending laps by section time, keeping a lap when none is held yet or when its time is
	 * lower. It then copies that section's bounding edges into a new split-mode lap.
	 */
	public final Lap computeBestLap()
	{
		Lap localLap1 = null;
		if (this.bestLap != null)
		{
			localLap1 = this.bestLap;
		}
		else
		{
			this.bestLap = null;
			List localList = getNodes();
			if (localList != null)
			{
				// Having no owner, this lap is left alone by updateFlag and setPending; split mode
				// makes its time the sum of the copied spans.
				Lap localLap2 = new Lap(null, Integer.MAX_VALUE, true);
				for (int i = 0; i < localList.size() - 1; i++)
				{
					double d1 = Double.NaN;
					Lap localLap3 = null;
					Iterator localIterator = this.laps.iterator();
					while (localIterator.hasNext())
					{
						Lap localLap4 = (Lap)localIterator.next();
						boolean bool = false;
						if (!this.limited)
						{
							bool = true;
						}
						else
						{
							Trap localTrap2 = localLap4.findNextNode(localList, i);
							if (localTrap2 != null)
							{
								Edge localEdge2 = localLap4.findSplit(localTrap2);
								bool = ((localEdge2 != null) && ((this.unrestricted) || (isWithinLimit(localLap4.owner.session.index, localEdge2.offsetX))));
							}
						}
						if (bool)
						{
							double d3 = localLap4.getSectionTime(localList, i);
							if ((!localLap4.pending) && ((Double.isNaN(d1)) || (d3 < d1)))
							{
								localLap3 = localLap4;
								d1 = d3;
							}
						}
					}
					// A section that no lap covers makes the whole synthetic lap impossible.
					if (localLap3 == null)
						return null;
					Trap localTrap1 = (Trap)localList.get(i);
					Trap localTrap3 = (Trap)localList.get(i + 1);
					Edge localEdge1 = localLap3.findSplitStart(localTrap1);
					Edge localEdge3 = localLap3.findSplit(localTrap3);
					if ((localEdge3 == null) || (localEdge1 == null))
						return null;
					Edge localEdge4 = new Edge(localLap3, null, localTrap1, localEdge1.offsetX, localEdge1.offsetY);
					Edge localEdge5 = new Edge(localLap3, localEdge4, localTrap3, localEdge3.offsetX, localEdge3.offsetY);
					int j = 0;
					int k = localTrap1.type;
					// Trap types 1, 3 and 5 make the section's first edge the lap start; types 2
					// and 3 make its second edge the end, and other second edges become splits.
					// With traps of types 1, 0 and 2, section 0 sets the start and adds a split,
					// and section 1 sets the end.
					if ((k == 1) || (k == 3) || (k == 5))
						j = 1;
					if (j != 0)
						localLap2.start = localEdge4;
					j = 0;
					int l = localTrap3.type;
					if ((l == 2) || (l == 3))
						j = 1;
					if (j != 0)
						localLap2.end = localEdge5;
					else
						localLap2.splits.add(localEdge5);
				}
				// A null result is not cached, so the search runs again on the next call.
				if (localLap2.end == null)
					return null;
				this.bestLap = localLap2;
				localLap1 = this.bestLap;
			}
		}
		return localLap1;
	}

	private Lap findCachedNext(Lap paramLap)
	{
		Lap localLap = null;
		if ((this.cachedBest != null) && (this.cachedFor == paramLap))
			localLap = this.cachedBest;
		else
		{
			this.cachedBest = findBestLapAfter(paramLap);
			this.cachedFor = paramLap;
			localLap = this.cachedBest;
		}
		return localLap;
	}

	/**
	 * Fastest lap by elapsed time, other than paramLap, that has an end, is not pending and is
	 * within the limit; null if none. When restricted and limited, split-mode laps are checked
	 * with a NaN time, so they pass only in sessions before limitLap.
	 */
	public final Lap findBestLapAfter(Lap paramLap)
	{
		Lap localLap1 = null;
		Iterator localIterator = this.laps.iterator();
		while (localIterator.hasNext())
		{
			Lap localLap2 = (Lap)localIterator.next();
			if ((localLap2 == paramLap) || (localLap2.pending) || (localLap2.end == null))
				continue;
			if ((!this.unrestricted) && (!isWithinLimit(localLap2.owner.session.index, localLap2.usesSplits ? Double.NaN : localLap2.end != null ? localLap2.end.offsetX : Double.NaN)))
				continue;
			if ((localLap1 == null) || ((localLap2.end != null ? localLap2.getElapsedTime() : Double.NaN) < (localLap1.end != null ? localLap1.getElapsedTime() : Double.NaN)))
				localLap1 = localLap2;
		}
		return localLap1;
	}

	/**
	 * NaN when no lap qualifies; the lap found is kept in lastLap.
	 */
	public final double getBestTime()
	{
		double d = Double.NaN;
		if (this.lastLap == null)
			this.lastLap = findBestLapAfter(null);
		if ((this.lastLap != null) && (this.lastLap.end != null))
			d = this.lastLap.getElapsedTime();
		return d;
	}

	/**
	 * Climbs to the topmost parent and drops paramLap on the way, so nested sessions share the
	 * root's overall choice. In mode 1, null gives the best lap and any other lap gives the best
	 * different lap. Mode 3 gives null when its lap is paramLap, and an unknown mode gives null.
	 */
	public final Lap getNextLap(Lap paramLap)
	{
		Session localSession = this;
		while (localSession.parent != null)
		{
			localSession = localSession.parent;
			paramLap = null;
		}
		Lap localLap = null;
		Lap localObject;
		switch (localSession.mode)
		{
		case 1:
			if (paramLap == null)
			{
				if (localSession.lastLap != null)
				{
					localLap = localSession.lastLap;
					break;
				}
				localSession.lastLap = localSession.findBestLapAfter(null);
				localLap = localSession.lastLap;
			}
			else
			{
				localLap = localSession.findCachedNext(paramLap);
			}
			break;
		case 2:
			localLap = localSession.computeBestLap();
			break;
		case 3:
			if (localSession.lapIndex != Integer.MAX_VALUE)
			{
				localObject = localSession.state.getLapAt(localSession.lapIndex);
				if (localObject != paramLap)
					localLap = localObject;
			}
			break;
		}
		return localLap;
	}

	/**
	 * Traps that mark section bounds: the trap line's sorted special traps, or else the reference
	 * lap's split traps, with that lap's start trap put first and its end trap last. The reference
	 * lap follows the mode and falls back to the last lap; null when there is no trap line or no
	 * lap.
	 */
	public final List<Trap> getNodes()
	{
		if (this.trapLine == null)
			return null;
		List localList = this.trapLine.getSortedSpecialTraps();
		Object localObject = null;
		switch (this.mode)
		{
		case 1:
		case 2:
			if (this.lastLap != null)
			{
				localObject = this.lastLap;
			}
			else
			{
				this.lastLap = findBestLapAfter(null);
				localObject = this.lastLap;
			}
			break;
		case 3:
			if (this.lapIndex != Integer.MAX_VALUE)
				localObject = this.state.getLapAt(this.lapIndex);
			break;
		}
		if (localObject == null)
			if (this.laps.size() > 0)
				localObject = this.laps.get(-1 + this.laps.size());
		if (localObject == null)
			localList = null;
		else
		{
			if (localList == null)
			{
				localList = new ArrayList();
				for (int i = 0; i < ((Lap)localObject).splits.size(); i++)
					localList.add(((Lap)localObject).splits.get(i).value);
			}
			if (((Lap)localObject).start != null)
				localList.add(0, ((Lap)localObject).start.value);
			if (((Lap)localObject).end != null)
				localList.add(((Lap)localObject).end.value);
		}
		return localList;
	}

	/**
	 * With limitLap 3 and limitTime 42.0, session 2 passes, session 3 passes at 41.9 but not at
	 * 42.5 or NaN, and session 4 fails.
	 */
	public final boolean isWithinLimit(int paramInt, double paramDouble)
	{
		return (!this.limited) || (paramInt < this.limitLap) || ((paramInt == this.limitLap) && (paramDouble <= this.limitTime));
	}

	/**
	 * Compares against the best lap.
	 */
	public final void setAlwaysOnMode()
	{
		setMode(1, Integer.MAX_VALUE);
	}

	/**
	 * Compares against the lap built from the best sections.
	 */
	public final void setOnlyBestMode()
	{
		setMode(2, Integer.MAX_VALUE);
	}

	/**
	 * Compares against the lap with this order; reference laps have negative orders.
	 */
	public final void setFirstFewMode(int paramInt)
	{
		setMode(3, paramInt);
	}

	/**
	 * Modes 1 and 2 pass Integer.MAX_VALUE, which clears the mode 3 selection.
	 */
	private void setMode(int paramInt1, int paramInt2)
	{
		this.mode = paramInt1;
		this.lapIndex = paramInt2;
		changed();
	}

	/**
	 * Marks the lap invalid; the fragment keeps the mark until it is saved.
	 */
	public final void addRef(Lap paramLap)
	{
		paramLap.setPending(true);
		changed();
	}

	/**
	 * Marks the lap valid again.
	 */
	public final void removeRef(Lap paramLap)
	{
		paramLap.setPending(false);
		changed();
	}

	// Drops the laps found from the old settings and tells the listener.
	private void changed()
	{
		this.bestLap = null;
		this.lastLap = null;
		this.cachedBest = null;
		this.cachedFor = null;
		if (this.listener != null)
			this.listener.onChanged();
	}

	/**
	 * Called after the cached laps are dropped, so it can ask for fresh ones.
	 */
	public static abstract interface Listener
	{
		public abstract void onChanged();
	}
}
