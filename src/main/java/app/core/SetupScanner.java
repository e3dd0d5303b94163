/*
 * Gathers trap lines around the recording position and keeps the first entry of the merged list in
 * bestCandidate. When the feed is not null, the scanner registers itself on it as a session
 * callback. The first refreshNow call with a valid position subscribes to a geocoder request, and
 * its results flow through addCandidates into the candidate set. After that, updateBest runs again
 * at most once per 30 seconds. collectCandidates merges the client's complete trap lines with
 * complete candidates whose id is not already known, sorting by distance only for valid
 * coordinates.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SetupScanner implements RecordingSession.SessionCallback
{
	/**
	 * Milliseconds that must pass after lastRefresh before refreshNow runs updateBest again.
	 */
	private static final long CONTEXT_DELAY = 30000L;

	private final BaseClient context;
	private final RecordingSession feed;

	public final WeakList<SetupScanner.Listener> listeners;
	public final CandidateSet candidates;

	public CancelHandle2 request;
	public TrapLine bestCandidate;

	private long lastRefresh;
	private boolean requested;

	public SetupScanner(BaseClient context, RecordingSession feed)
	{
		this.context = context;
		this.feed = feed;
		this.listeners = new WeakList<>();
		this.candidates = new CandidateSet();

		if (this.feed != null)
		{
			this.feed.callbacks.add(this);
		}
	}

	public final void addCandidates(List<TrapLine> results)
	{
		if (results != null)
		{
			// Listeners are notified only for a non-null list, and lastRefresh is reset so
			// refreshNow waits a further 30 seconds.
			candidates.addAll(results);

			updateBest();

			lastRefresh = System.currentTimeMillis();

			listeners.forEachLive(new WeakList.RefConsumer() {
				@Override public final void accept(Object object) { ((Listener) object).onChanged(); } });
		}
	}

	public final List<TrapLine> collectCandidates(double lat, double lng)
	{
		TrapLine existing;
		List<TrapLine> lines;

		lines = new ArrayList<TrapLine>();

		for (TrapLine line : context.listeners.trapLines.byId.values())
		{
			if (line.isComplete()) lines.add(line);
		}

		for (TrapLine line : candidates.byId.values())
		{
			if (line.isComplete())
			{
				existing = context.listeners.trapLines.byId.get(line.id);
				if (existing == null) lines.add(line);
			}
		}

		// Invalid coordinates leave the list unsorted, so the first entry is not necessarily the
		// nearest.
		if (ScaledCoordinate.isValid(lat, lng)) Collections.sort(lines, new TrapLine.DistanceComparator(lat, lng));

		return lines;
	}

	@Override public final void refreshNow()
	{
		if (feed == null || feed.current == null) { }
		else if (!ScaledCoordinate.isValid(feed.getLatitude(), feed.getLongitude())) {}
		else
		{
			// Nothing in this class clears requested, so the geocoder request is issued only on
			// the first call that passes the checks above.
			if (!requested)
			{
				if (request != null)
				{
					request.cancel();
					request = null;
				}

				request = context.geocoder.getNearbyTrapLines(feed.getLatitude(), feed.getLongitude()).subscribe(new Task.ResultCallback() {
					@Override public final void onResult(Object result, Exception error)
					{
						// A null list adds nothing; the error argument is not inspected.
						List<TrapLine> list = (List<TrapLine>) result;

						if (list != null) addCandidates(list);
					}
				});

				requested = true;
			}

			long time = System.currentTimeMillis();

			// With lastRefresh at 0, a time of 30001 passes this check and 30000 does not.
			if (lastRefresh + CONTEXT_DELAY < time)
			{
				lastRefresh = System.currentTimeMillis();

				updateBest();
			}
		}
	}
	@Override public final void onLoadComplete() {}
	@Override public final void onPausing() {}

	private void updateBest()
	{
		double lat = Double.NaN, lng = Double.NaN;
		TrackSession track;
		List<TrapLine> best;

		if (feed == null) {}
		else
		{
			track = feed.getCurrentTrack();
			// The position comes from the current track's stats, not from the feed coordinates
			// checked in refreshNow, and is NaN when there is no track.
			lat = (track == null ? Double.NaN : track.stats.values.getDouble(7));
			track = feed.getCurrentTrack();
			lng = (track == null ? Double.NaN : track.stats.values.getDouble(8));

			if (!ScaledCoordinate.isValid(lat, lng)) {}
			else
			{
				track = feed.getCurrentTrack();
				lat = (track == null ? Double.NaN : track.stats.values.getDouble(7));
				track = feed.getCurrentTrack();
				lng = (track == null ? Double.NaN : track.stats.values.getDouble(8));

				best = collectCandidates(lat, lng);

				if (best.size() == 0) {}
				else
				{
					// When no line qualifies, the previous bestCandidate is kept.
					bestCandidate = best.get(0);
				}
			}
		}
	}

	public interface Listener
	{
		void onChanged();
	}
}
