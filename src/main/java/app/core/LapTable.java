/*
 * Builds once, on first use, a LapIndex of copies of the laps named in the feed session's
 * referenceLaps. Each reference resolves through the track session at its maxFragment: its start
 * time becomes relative seconds and is searched in that fragment's lap list. The list comes from
 * emptyIndex when sessionId is empty and from namedIndex otherwise. References that resolve to no
 * lap are skipped.
 */
package app.core;

import java.util.Iterator;
import java.util.List;

public final class LapTable
{
	private final RecordingSession feed;
	private final LapIndex emptyIndex;
	final LapIndex namedIndex;
	public LapIndex laps;

	public LapTable(RecordingSession paramFeed, LapIndex paramLapIndex)
	{
		this.feed = paramFeed;
		this.emptyIndex = paramLapIndex;
		this.namedIndex = new LapIndex();
	}

	public final void buildLaps()
	{
		if (this.laps != null)
			return;
		this.laps = new LapIndex();
		int i = 0;
		Iterator localIterator1 = this.feed.session.referenceLaps.iterator();
		while (localIterator1.hasNext())
		{
			SessionInfo localSessionInfo = (SessionInfo)localIterator1.next();
			// The order counts skipped references too, so the third reference gets -3 even when
			// the second was dropped.
			int j = -1 - i;
			Lap localLap1 = null;
			TrackSession localTrackSession = this.feed.trackByIndex.get(localSessionInfo.maxFragment, null);
			if (localTrackSession != null)
			{
				double d = localTrackSession.session.getRelativeSeconds(localSessionInfo.startTime);
				LapIndex localLapIndex = localSessionInfo.sessionId.isEmpty() ? this.emptyIndex : this.namedIndex;
				List localList = (List)localLapIndex.byOrder.get(localSessionInfo.maxFragment, null);
				if (localList != null)
				{
					// A lap is copied only when the result is a valid index into the list.
					int k = LapIndex.search(localList, localSessionInfo.maxFragment, 20, d);
					if ((k >= 0) && (k < localList.size()))
						localLap1 = new Lap((Lap)localList.get(k), j);
				}
			}
			if (localLap1 != null)
				this.laps.add(localLap1);
			i++;
		}
	}

	public final List<Lap> getLaps()
	{
		buildLaps();
		return this.laps.laps;
	}

	public final List<Lap> getLapsFor(int paramInt)
	{
		buildLaps();
		List localList;
		localList = (List)this.laps.byOrder.get(paramInt, null);
		return localList;
	}
}
