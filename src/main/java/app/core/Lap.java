/*
 * Derives a lap's elapsed time and position, section times between traps and deltas against
 * another lap from Edge objects. Each edge's next field is the edge its span starts from, so a
 * span is edge minus edge.next. A lap without an end falls back to the owner's stats, index 2 for
 * time and 3 for position. Lap bounds become ticks by adding UnitTable.encodeLong of an offset to
 * the session's startTimestamp, with Long.MAX_VALUE meaning unknown. Those ticks tie the pending
 * flag to the session's invalidLapTimestamps, and Session uses the trap lookups to time sections
 * and build a best lap.
 */
package app.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One lap of a TrackSession, measured by edges. With usesSplits its time is the sum of split spans;
 * otherwise it is end minus start. offsetX is read as time and offsetY as position.
 */
public final class Lap
{
	/**
	 * Null for the synthetic best lap that Session builds; updateFlag and setPending return at
	 * once when it is null.
	 */
	public TrackSession owner;
	/**
	 * True when one of the session's invalid-lap marks falls inside this lap's tick range; Session
	 * skips pending laps when it picks best laps and best sections.
	 */
	public boolean pending;
	public Edge start;
	public Edge end;
	/**
	 * getEndValue's second choice when end is null.
	 */
	Edge fallbackEnd;
	/**
	 * Intermediate edges in order; in split mode each one adds its span, and the end edge's span
	 * is added after them.
	 */
	public List<Edge> splits;
	public boolean usesSplits;
	/**
	 * LapTable gives reference copies negative values: -1, -2 and so on.
	 */
	public int order;

	/**
	 * Starts with no edges, not pending, and an empty split list.
	 */
	public Lap(TrackSession paramTrackSession, int paramInt, boolean paramBoolean)
	{
		this.owner = paramTrackSession;
		this.pending = false;
		this.start = null;
		this.end = null;
		this.splits = null;
		this.order = paramInt;
		this.usesSplits = paramBoolean;
		this.splits = new ArrayList();
	}

	/**
	 * Copies every field except order; the edges and the split list are shared by reference, so a
	 * split added to one lap also shows in the other.
	 */
	public Lap(Lap paramLap, int paramInt)
	{
		this.owner = paramLap.owner;
		this.pending = paramLap.pending;
		this.start = paramLap.start;
		this.end = paramLap.end;
		this.fallbackEnd = paramLap.fallbackEnd;
		this.splits = paramLap.splits;
		this.usesSplits = paramLap.usesSplits;
		this.order = paramInt;
	}

	/**
	 * Split mode sums each split's span plus the end's span if there is one, so an unfinished lap
	 * gives its time so far: splits from 0 to 10 and 10 to 25 plus an end from 25 to 40 give
	 * 10+15+15=40. Otherwise it is end minus start or, with no end, stats index 2 minus start (33
	 * - 5 = 28); if that stat is NaN the result is -start. start must be non-null outside split
	 * mode.
	 */
	public final double getElapsedTime()
	{
		double d = 0.0D;
		if (this.usesSplits)
		{
			Iterator localIterator = this.splits.iterator();
			while (localIterator.hasNext())
			{
				Edge localEdge2 = (Edge)localIterator.next();
				d += localEdge2.offsetX - localEdge2.next.offsetX;
			}
			if (this.end != null)
				d += this.end.offsetX - this.end.next.offsetX;
		}
		else if (this.end != null)
		{
			d = this.end.offsetX - this.start.offsetX;
		}
		else
		{
			double d1 = this.owner.stats.values.getDouble(2);
			if (!Double.isNaN(d1))
				d = d1;
			d -= this.start.offsetX;
		}
		return d;
	}

	/**
	 * Same three cases as getElapsedTime, over offsetY, with stats index 3 as the running
	 * position.
	 */
	public final double getElapsedPosition()
	{
		double d = 0.0D;
		if (this.usesSplits)
		{
			Iterator localIterator = this.splits.iterator();
			while (localIterator.hasNext())
			{
				Edge localEdge2 = (Edge)localIterator.next();
				d += localEdge2.offsetY - localEdge2.next.offsetY;
			}
			if (this.end != null)
				d += this.end.offsetY - this.end.next.offsetY;
		}
		else if (this.end != null)
		{
			d = this.end.offsetY - this.start.offsetY;
		}
		else
		{
			double d1 = this.owner.stats.values.getDouble(3);
			if (!Double.isNaN(d1))
				d = d1;
			d -= this.start.offsetY;
		}
		return d;
	}

	/**
	 * Gives 0 for the same lap, and NaN for a null lap or when either lap has no end; otherwise
	 * this lap's time minus the other's, so 62.5 against 60.0 gives 2.5.
	 */
	public final double getTimeDifference(Lap paramLap)
	{
		double d1 = Double.NaN;
		if (paramLap == this)
		{
			d1 = 0.0D;
		}
		else if (paramLap != null)
		{
			double d2 = Double.NaN;
			if (this.end != null)
				d2 = getElapsedTime();
			if (!Double.isNaN(d2))
			{
				double d3 = Double.NaN;
				if (paramLap.end != null)
					d3 = paramLap.getElapsedTime();
				if (!Double.isNaN(d3))
					d1 = d2 - d3;
			}
		}
		return d1;
	}

	public final double getTimeAt(Trap paramTrap)
	{
		double d1 = Double.NaN;
		// Split mode adds spans up to and including the edge that reaches the trap, then tries the
		// end edge: spans 0 to 12 and 12 to 30, with the trap on the second, give 30. The result
		// is NaN if no edge reaches the trap.
		if (this.usesSplits)
		{
			Iterator localIterator = this.splits.iterator();
			int i = 0;
			d1 = 0.0D;
			while (localIterator.hasNext())
			{
				Edge localEdge2 = (Edge)localIterator.next();
				d1 += localEdge2.offsetX - localEdge2.next.offsetX;
				if (localEdge2.value == paramTrap)
				{
					i = 1;
					break;
				}
			}
			if (i == 0)
				if (this.end != null)
				{
					d1 += this.end.offsetX - this.end.next.offsetX;
					if (this.end.value == paramTrap)
						i = 1;
				}
			if (i == 0)
				d1 = Double.NaN;
		}
		else
		{
			// Otherwise the time of the edge at the trap minus the start time: a start at 100 and
			// the trap reached at 130 give 30. The result is NaN when either is missing.
			double d2 = Double.NaN;
			if (!this.usesSplits)
				if (this.start != null)
					d2 = this.start.offsetX;
			double d3 = Double.NaN;
			Edge localEdge1 = findSplit(paramTrap);
			if (localEdge1 != null)
				d3 = localEdge1.offsetX;
			if ((!Double.isNaN(d3)) && (!Double.isNaN(d2)))
				d1 = d3 - d2;
		}
		return d1;
	}

	/**
	 * Time from leaving paramTrap1 to reaching paramTrap2, NaN when the lap does not cover both in
	 * that order.
	 */
	private double getTimeBetween(Trap paramTrap1, Trap paramTrap2)
	{
		double d3 = Double.NaN;
		Iterator localIterator;
		// Summing starts at the first split whose predecessor sits on trap1, includes that split,
		// and stops after the split that reaches trap2.
		if (this.usesSplits)
		{
			localIterator = this.splits.iterator();
			// i: the first trap has been passed, j: the second trap has been reached
			int i = 0;
			int j = 0;
			d3 = 0.0D;
			while (localIterator.hasNext())
			{
				Edge localEdge1 = (Edge)localIterator.next();
				if (i == 0)
					if (localEdge1.next.value == paramTrap1)
						i = 1;
				if (i != 0)
				{
					d3 += localEdge1.offsetX - localEdge1.next.offsetX;
					if (localEdge1.value == paramTrap2)
					{
						j = 1;
						break;
					}
				}
			}
			// The end span still counts when summing has begun or when the end itself starts at
			// trap1, so a section can be just the final span.
			if ((j == 0) && (this.end != null) && ((i != 0) || (this.end.next.value == paramTrap1)))
			{
				d3 += this.end.offsetX - this.end.next.offsetX;
				if (this.end.value == paramTrap2)
					j = 1;
			}
			if (j == 0)
				d3 = Double.NaN;
		}
		else
		{
			// Non-split mode subtracts timestamps instead: trap1 left at 12.0 and trap2 reached at
			// 19.5 give 7.5. A trap2 edge counts only once trap1 has been found.
			localIterator = this.splits.iterator();
			double d1 = Double.NaN;
			double d2 = Double.NaN;
			while (localIterator.hasNext())
			{
				Edge localEdge2 = (Edge)localIterator.next();
				if ((Double.isNaN(d1)) && (localEdge2.next.value == paramTrap1))
					d1 = localEdge2.next.offsetX;
				if ((Double.isNaN(d1)) || (localEdge2.value != paramTrap2))
					continue;
				d2 = localEdge2.offsetX;
				break;
			}
			if ((Double.isNaN(d2)) && (this.end != null))
			{
				if ((Double.isNaN(d1)) && (this.end.next.value == paramTrap1))
					d1 = this.end.next.offsetX;
				if ((!Double.isNaN(d1)) && (this.end.value == paramTrap2))
					d2 = this.end.offsetX;
			}
			if (Double.isNaN(d2))
				d3 = Double.NaN;
			else
				d3 = d2 - d1;
		}
		return d3;
	}

	/**
	 * Section paramInt runs from paramList[paramInt] to paramList[paramInt + 1]. The start may
	 * move back to an earlier trap this lap leaves from, but the end must be the next trap: with
	 * traps A, B, C and index 1, the section is B to C, or A to C when the lap has no span
	 * starting at B.
	 */
	public final double getSectionTime(List<Trap> paramList, int paramInt)
	{
		double d = Double.NaN;
		Trap localTrap1 = findNextNode(paramList, paramInt);
		Trap localTrap2 = findPreviousNode(paramList, paramInt);
		if ((localTrap2 != null) && (localTrap1 != null))
			d = getTimeBetween(localTrap2, localTrap1);
		return d;
	}

	/**
	 * Times both laps over the same pair of traps, chosen so that both laps cover them. The result
	 * is 0 for the same lap and NaN for a null lap or a missing time; a positive value means this
	 * lap was slower.
	 */
	public final double getSectionDelta(Lap paramLap, List<Trap> paramList, int paramInt)
	{
		double d1 = Double.NaN;
		if (paramLap == this)
			d1 = 0.0D;
		else if (paramLap != null)
		{
			Trap localTrap1 = findCommonNext(paramLap, paramList, paramInt);
			Trap localTrap2 = findCommonPrev(paramLap, paramList, paramInt);
			if ((localTrap2 != null) && (localTrap1 != null))
			{
				double d2 = getTimeBetween(localTrap2, localTrap1);
				double d3 = paramLap.getTimeBetween(localTrap2, localTrap1);
				if ((!Double.isNaN(d2)) && (!Double.isNaN(d3)))
					d1 = d2 - d3;
			}
		}
		return d1;
	}

	/**
	 * paramInt 20 selects offsetX and any other value selects offsetY. The value falls back from
	 * end to fallbackEnd to stats index 2 or 3, and is 0 when that stat is NaN.
	 */
	public final double getEndValue(int paramInt)
	{
		double d1 = 0.0D;
		if (this.end != null)
		{
			d1 = paramInt == 20 ? this.end.offsetX : this.end.offsetY;
		}
		else if (this.fallbackEnd != null)
		{
			d1 = paramInt == 20 ? this.fallbackEnd.offsetX : this.fallbackEnd.offsetY;
		}
		else if (paramInt == 20)
		{
			double d2 = this.owner.stats.values.getDouble(2);
			if (!Double.isNaN(d2))
				d1 = d2;
		}
		else
		{
			double d2 = this.owner.stats.values.getDouble(3);
			if (!Double.isNaN(d2))
				d1 = d2;
		}
		return d1;
	}

	/**
	 * Ticks of the lap end, or Long.MAX_VALUE when the lap has no owner, the session start is
	 * unknown or the end offset is NaN.
	 */
	private long computeEndTicks()
	{
		long l = Long.MAX_VALUE;
		if (this.owner != null)
		{
			Session2 localSession2 = this.owner.session;
			double d = getEndValue(20);
			if ((localSession2.startTimestamp != Long.MAX_VALUE) && (!Double.isNaN(d)))
				l = localSession2.startTimestamp + UnitTable.encodeLong(d);
		}
		return l;
	}

	/**
	 * Null when there are no splits.
	 */
	final Edge lastSplit()
	{
		Edge localEdge = null;
		if (this.splits.size() > 0)
			localEdge = this.splits.get(-1 + this.splits.size());
		return localEdge;
	}

	/**
	 * Edge that reaches paramTrap: the end is checked first, then the first matching split; null
	 * if none.
	 */
	public final Edge findSplit(Trap paramTrap)
	{
		Edge localEdge1 = null;
		if ((this.end != null) && (this.end.value == paramTrap))
		{
			localEdge1 = this.end;
		}
		else
		{
			Iterator localIterator = this.splits.iterator();
			while (localIterator.hasNext())
			{
				Edge localEdge2 = (Edge)localIterator.next();
				if (localEdge2.value != paramTrap)
					continue;
				localEdge1 = localEdge2;
				break;
			}
		}
		return localEdge1;
	}

	/**
	 * Edge the lap leaves paramTrap from: the end's predecessor, the lap start, or the first split
	 * whose predecessor is on the trap. start must be non-null when the end does not match.
	 */
	public final Edge findSplitStart(Trap paramTrap)
	{
		Edge localEdge1 = null;
		if ((this.end != null) && (this.end.next.value == paramTrap))
		{
			localEdge1 = this.end.next;
		}
		else if (this.start.value == paramTrap)
		{
			localEdge1 = this.start;
		}
		else
		{
			Iterator localIterator = this.splits.iterator();
			while (localIterator.hasNext())
			{
				Edge localEdge2 = (Edge)localIterator.next();
				if (localEdge2.next.value != paramTrap)
					continue;
				localEdge1 = localEdge2.next;
				break;
			}
		}
		return localEdge1;
	}

	/**
	 * paramInt must lie in 0..size-2 so that a next trap exists; with 4 traps that is 0 to 2.
	 * Walks back toward 0 to the first trap this lap leaves from, or returns null.
	 */
	public final Trap findPreviousNode(List<Trap> paramList, int paramInt)
	{
		Trap localTrap1 = null;
		if (paramList == null)
			localTrap1 = null;
		else if ((paramInt < 0) || (paramInt >= -1 + paramList.size()))
			localTrap1 = null;
		else
		{
			Trap localTrap2 = paramList.get(paramInt);
			Edge localEdge;
			for (localEdge = findSplitStart(localTrap2); (localEdge == null) && (paramInt > 0); localEdge = findSplitStart(localTrap2))
			{
				paramInt--;
				localTrap2 = paramList.get(paramInt);
			}
			if (localEdge != null)
				localTrap1 = localTrap2;
		}
		return localTrap1;
	}

	/**
	 * Same range rule as findPreviousNode, but without searching: the trap at paramInt + 1 is
	 * returned only if this lap reaches it.
	 */
	public final Trap findNextNode(List<Trap> paramList, int paramInt)
	{
		Trap localTrap = null;
		if (paramList == null)
			localTrap = null;
		else if ((paramInt < 0) || (paramInt >= -1 + paramList.size()))
			localTrap = null;
		else
		{
			localTrap = paramList.get(1 + paramInt);
			if (findSplit(localTrap) == null)
				localTrap = null;
		}
		return localTrap;
	}

	/**
	 * Like findPreviousNode, but walks back until both laps leave from the same trap; a null lap
	 * means this lap alone is checked.
	 */
	private Trap findCommonPrev(Lap paramLap, List<Trap> paramList, int paramInt)
	{
		Trap localTrap1 = null;
		if (paramList == null)
			localTrap1 = null;
		else if ((paramInt < 0) || (paramInt >= -1 + paramList.size()))
			localTrap1 = null;
		else if (paramLap == null)
		{
			localTrap1 = findPreviousNode(paramList, paramInt);
		}
		else
		{
			Trap localTrap2 = paramList.get(paramInt);
			Edge localEdge1 = findSplitStart(localTrap2);
			Edge localEdge2 = paramLap.findSplitStart(localTrap2);
			// The loop update refreshes the other lap's edge and the body refreshes this lap's, so
			// both are rechecked at each earlier trap.
			for (; ((localEdge1 == null) || (localEdge2 == null)) && (paramInt > 0); localEdge2 = paramLap.findSplitStart(localTrap2))
			{
				paramInt--;
				localTrap2 = paramList.get(paramInt);
				localEdge1 = findSplitStart(localTrap2);
			}
			if ((localEdge1 == null) || (localEdge2 == null))
				localTrap1 = null;
			else
				localTrap1 = localTrap2;
		}
		return localTrap1;
	}

	/**
	 * The trap at paramInt + 1 if both laps reach it, else null; a null lap falls back to
	 * findNextNode.
	 */
	private Trap findCommonNext(Lap paramLap, List<Trap> paramList, int paramInt)
	{
		Trap localTrap = null;
		if (paramList == null)
			localTrap = null;
		else if ((paramInt < 0) || (paramInt >= -1 + paramList.size()))
			localTrap = null;
		else if (paramLap == null)
		{
			localTrap = findNextNode(paramList, paramInt);
		}
		else
		{
			localTrap = paramList.get(1 + paramInt);
			Edge localEdge1 = findSplit(localTrap);
			Edge localEdge2 = paramLap.findSplit(localTrap);
			if ((localEdge1 == null) || (localEdge2 == null))
				localTrap = null;
		}
		return localTrap;
	}

	/**
	 * Split-mode and ownerless laps keep their flag. Otherwise pending is set when a mark lies in
	 * the half-open range [start ticks, end ticks): start 1000 and end 1600 with a mark at 1300
	 * give true, but a mark at 1600 does not count. An unknown start gives Long.MAX_VALUE, so no
	 * mark can match.
	 */
	final void updateFlag()
	{
		if ((this.owner == null) || (this.usesSplits))
			return;
		Session2 localSession2 = this.owner.session;
		long l1 = computeEndTicks();
		long l2 = (this.owner != null) && (localSession2.startTimestamp != Long.MAX_VALUE) && (!Double.isNaN(this.start.offsetX)) ? localSession2.startTimestamp + UnitTable.encodeLong(this.start.offsetX) : Long.MAX_VALUE;
		Iterator localIterator = localSession2.invalidLapTimestamps.iterator();
		boolean bool = false;
		while (localIterator.hasNext())
		{
			Long localLong = (Long)localIterator.next();
			if ((localLong.longValue() < l2) || (localLong.longValue() >= l1))
				continue;
			bool = true;
			break;
		}
		this.pending = bool;
	}

	// Drops the session's marks inside this lap's time range and, when pending, marks the lap's midpoint
	public final void setPending(boolean paramBoolean)
	{
		if ((this.owner == null) || (this.usesSplits))
			return;
		// The flag is set before the bounds check, so an unknown start or end changes the flag but
		// leaves the marks alone.
		this.pending = paramBoolean;
		Session2 localSession2 = this.owner.session;
		long l1 = computeEndTicks();
		long l2 = (this.owner != null) && (localSession2.startTimestamp != Long.MAX_VALUE) && (!Double.isNaN(this.start.offsetX)) ? localSession2.startTimestamp + UnitTable.encodeLong(this.start.offsetX) : Long.MAX_VALUE;
		if ((l2 == Long.MAX_VALUE) || (l1 == Long.MAX_VALUE))
			return;
		// Walks backward so that removing by index does not skip the element that shifts into its
		// place.
		for (int i = -1 + localSession2.invalidLapTimestamps.size(); i >= 0; i--)
		{
			long l4 = localSession2.invalidLapTimestamps.get(i).longValue();
			if ((l4 < l2) || (l4 >= l1))
				continue;
			localSession2.invalidLapTimestamps.remove(i);
			localSession2.dirty = true;
		}
		if (this.pending)
		{
			long l3 = Long.MAX_VALUE;
			if (this.owner != null)
			{
				long l5 = (this.owner != null) && (localSession2.startTimestamp != Long.MAX_VALUE) && (!Double.isNaN(this.start.offsetX)) ? localSession2.startTimestamp + UnitTable.encodeLong(this.start.offsetX) : Long.MAX_VALUE;
				// Old marks go first, so the lap ends up with a single mark. The midpoint of 1000
				// and 1600 is 1300, inside the range that updateFlag checks. Each bound is halved
				// as a double before adding, so the sum of two large tick values does not overflow
				// long.
				l3 = Math.round(l5 / 2.0D + computeEndTicks() / 2.0D);
			}
			localSession2.invalidLapTimestamps.add(Long.valueOf(l3));
			localSession2.dirty = true;
		}
	}

	/**
	 * Places a point, given as a session index and a value, against this lap: earlier sessions
	 * give -1 and later ones 1. In the lap's own session, with start 10 and end 70, a value of 9
	 * gives -1, 10 gives 0 and 70 gives 1. paramInt2 selects time or position as in getEndValue.
	 */
	public final int classify(int paramInt1, int paramInt2, double paramDouble)
	{
		int i = -1;
		int j = this.owner.session.index;
		if (paramInt1 == j)
		{
			if (paramDouble < (paramInt2 == 20 ? this.start.offsetX : this.start.offsetY))
				i = -1;
			else
				i = paramDouble >= getEndValue(paramInt2) ? 1 : 0;
		}
		else if (paramInt1 >= j)
			i = 1;
		return i;
	}

	/**
	 * Like computeEndTicks but uses only a real end edge, so an unfinished lap gives
	 * Long.MAX_VALUE.
	 */
	public final long getDeadlineTicks()
	{
		long l = Long.MAX_VALUE;
		if ((this.owner == null) || (this.end == null))
			return l;
		Session2 localSession2 = this.owner.session;
		double d = this.end.offsetX;
		if ((localSession2.startTimestamp != Long.MAX_VALUE) && (!Double.isNaN(d)))
			l = localSession2.startTimestamp + UnitTable.encodeLong(d);
		return l;
	}
}
