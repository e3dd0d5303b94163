package app.core;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The laps of a session in the order they were added, and the same laps grouped by the index of
 * the session fragment that owns them.
 */
public final class LapIndex
{
	public final List<Lap> laps;
	public final SparseArray<List<Lap>> byOrder;

	public LapIndex()
	{
		this.laps = new ArrayList<Lap>();
		this.byOrder = new SparseArray<List<Lap>>();
	}

	/**
	 * Laps without an owner are kept in laps only.
	 */
	public final void add(Lap paramLap)
	{
		this.laps.add(paramLap);
		if (paramLap.owner == null)
			return;
		int i = paramLap.owner.session.index;
		List<Lap> localList = this.byOrder.get(i, null);
		if (localList == null)
		{
			localList = new ArrayList<Lap>();
			this.byOrder.put(i, localList);
		}
		localList.add(paramLap);
	}

	/**
	 * Binary search of laps ordered by fragment index and start, through Lap.classify. Returns
	 * the index of the lap holding the value, or -(insertion point) - 1 when none holds it, and
	 * Integer.MAX_VALUE for a NaN value, which no lap can hold.
	 */
	public static int search(List<Lap> paramList, int paramInt1, int paramInt2, double paramDouble)
	{
		if (Double.isNaN(paramDouble))
			return Integer.MAX_VALUE;
		int i = 0;
		int j = paramList.size() - 1;
		while (i <= j)
		{
			int k = (i + j) >>> 1;
			int m = paramList.get(k).classify(paramInt1, paramInt2, paramDouble);
			if (m == 0)
				return k;
			if (m > 0)
				i = k + 1;
			else
				j = k - 1;
		}
		return -i - 1;
	}
}
