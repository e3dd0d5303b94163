package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The laps of a recorded session: its own laps, grouped by fragment in lapHolder, the reference
 * laps of other sessions in lapTable, and the Session over its own laps. Laps are numbered by
 * order: own laps from 0, reference laps from -1 down.
 */
public final class LapState implements TrapLineSelector.TrapLineListener, SessionComponent, Session.Listener
{
	private final RecordingSession owner;
	public final LapIndex lapHolder;
	public final LapTable lapTable;
	public final Session series;
	public CountedTracker tracker;
	public final WeakList<Listener> listeners = new WeakList<Listener>();

	public LapState(RecordingSession paramRecordingSession)
	{
		this.owner = paramRecordingSession;
		this.lapHolder = new LapIndex();
		this.lapTable = new LapTable(paramRecordingSession, this.lapHolder);
		this.series = new Session(this, this.lapHolder.laps);
		this.series.listener = this;
	}

	/**
	 * The session's laps changed (a lap marked, another comparison): the listeners are told.
	 */
	@Override
	public final void onChanged()
	{
		this.listeners.forEachLive(new ChangedDispatch(this));
	}

	/**
	 * Negative orders name reference laps, the others the session's own laps. Returns null when
	 * no lap has that order.
	 */
	public final Lap getLapAt(int paramInt)
	{
		List<Lap> localList = paramInt < 0 ? this.lapTable.getLaps() : this.lapHolder.laps;
		for (Lap localLap : localList)
		{
			if (localLap.order == paramInt)
				return localLap;
		}
		return null;
	}

	/**
	 * Adds a lap of one of the session's fragments, marks it invalid when the fragment holds an
	 * invalid-lap mark inside it, and drops the cached best laps. Laps of fragments loaded from
	 * other sessions (negative fragment index) go to the reference table.
	 */
	public final void addLap(Lap paramLap)
	{
		paramLap.updateFlag();
		if ((paramLap.owner != null) && (paramLap.owner.session.index < 0))
			this.lapTable.namedIndex.add(paramLap);
		else
			this.lapHolder.add(paramLap);
		invalidate();
	}

	/**
	 * Drops what the session computed from its laps, so the next reader computes it again.
	 */
	public final void invalidate()
	{
		this.series.bestLap = null;
		this.series.lastLap = null;
		this.series.cachedBest = null;
		this.series.cachedFor = null;
		if (this.series.listener != null)
			this.series.listener.onChanged();
	}

	/**
	 * The session's own laps; invalid and unfinished laps only when asked for, followed by the
	 * reference laps when asked for.
	 */
	public final List<Lap> getLaps(boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3)
	{
		List<Lap> localList = new ArrayList<Lap>();
		for (Lap localLap : this.lapHolder.laps)
		{
			if (((paramBoolean1) || (!localLap.pending)) && ((paramBoolean3) || (localLap.end != null)))
				localList.add(localLap);
		}
		if (paramBoolean2)
			localList.addAll(this.lapTable.getLaps());
		return localList;
	}

	/**
	 * Told when the laps of the session or its comparison change.
	 */
	public interface Listener
	{
		void onChanged();
	}

	/**
	 * The reference laps are looked up again on their next use, and the lines of the selected track
	 * go to the session stores (type 1), whose crossings of them come back to onMessages, where
	 * the laps are built again.
	 */
	public final void load()
	{
		this.lapTable.laps = null;
		this.lapHolder.laps.clear();
		this.lapHolder.byOrder.clear();
		this.lapTable.namedIndex.laps.clear();
		this.lapTable.namedIndex.byOrder.clear();
		List<Update> lines = new ArrayList<Update>();
		TrapLine line = this.owner.selector.trapLine;
		this.series.trapLine = line;
		if ((line != null) && (line.traps != null))
		{
			for (int i = 0; i < line.traps.size(); i++)
				lines.add(line.traps.get(i).createShape(DeviceInfo.TYPE_1, 1, line.id, i, this.owner.current != null));
		}
		this.owner.requestUpdate(1, true, true, true, lines);
		invalidate();
	}

	@Override
	public final void onTrapSelected(Trap paramTrap)
	{
		load();
	}

	/**
	 * The selector tells each change of the track this way (with no error when it has a line):
	 * the laps are built again on the new line.
	 */
	@Override
	public final void onTrapLineError(TrapLine paramTrapLine, Throwable paramThrowable)
	{
		load();
	}

	/**
	 * Refreshes each element passed in; elements must be LapState.Listener.
	 */
	static final class ChangedDispatch
		implements WeakList.RefConsumer
	{
		private LapState outer;

		ChangedDispatch(LapState paramLapState)
		{
			this.outer = paramLapState;
		}

		@Override
		public final void accept(Object paramObject)
		{
			((LapState.Listener)paramObject).onChanged();
		}
	}

	/**
	 * The lap part of the session's update cycle (type 1): entries coming back from the store mean
	 * its laps changed, so what was computed from them is dropped.
	 */
	@Override
	public final int getType()
	{
		return 1;
	}

	/**
	 * Entries of type 1 are the crossings of the track's traps by the fragment filter, in time
	 * order (time 20 and distance 2 at the crossing, the trap's index as 30002): a start trap (1, 3,
	 * 5) opens a lap, a split (4) adds a split to the open lap, a finish (2, 3, 5) closes it.
	 */
	@Override
	public final void onMessages(int filter, List<SortableEntry> entries)
	{
		TrackSession track = this.owner.trackByIndex.get(filter, null);
		TrapLine line = this.owner.selector.trapLine;
		for (SortableEntry entry : entries)
		{
			Trap trap = line == null ? null : line.getTrap((int) entry.record.findDouble(30002));
			if ((entry.index != 1) || (track == null) || (trap == null) || (entry.timestamp != line.id))
				continue;
			double time = entry.record.findDouble(20);
			double distance = entry.record.findDouble(2);
			LapIndex index = filter < 0 ? this.lapTable.namedIndex : this.lapHolder;
			List<Lap> laps = index.byOrder.get(filter, null);
			Lap open = (laps != null) && (laps.get(laps.size() - 1).end == null) ? laps.get(laps.size() - 1) : null;
			if ((open != null) && (trap.type >= 2) && (trap.type <= 5))
			{
				Edge last = open.splits.isEmpty() ? open.start : open.splits.get(open.splits.size() - 1);
				Edge edge = new Edge(open, last, trap, time, distance);
				if (trap.type == 4)
					open.splits.add(edge);
				else
				{
					open.end = edge;
					open.updateFlag();
				}
			}
			if ((trap.type == 1) || (trap.type == 3) || (trap.type == 5))
			{
				Lap lap = new Lap(track, filter < 0 ? -index.laps.size() - 1 : this.lapHolder.laps.size(), false);
				lap.start = new Edge(lap, null, trap, time, distance);
				addLap(lap);
			}
		}
		if (!entries.isEmpty())
			invalidate();
	}

	@Override
	public final boolean isLoading()
	{
		// Nothing is published, so no answer is awaited.
		return false;
	}

	@Override
	public final void reset()
	{
		// The reference laps are looked up again on their next use.
		this.lapTable.laps = null;
	}

	@Override
	public final void onDetach()
	{
		// Nothing is held between loads.
	}
}
