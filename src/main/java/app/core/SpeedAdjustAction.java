package app.core;

import app.core.Chart.SessionEvent;

import java.util.Locale;

/** Shifts the active sync segment's start by a fixed step. */
public final class SpeedAdjustAction extends CheckableItem2 {
	private VideoPresenter presenter;
	/** True for 0.05 s steps, false for 0.25 s steps. */
	private boolean fine;
	/** Sign of the step: forward (+) or backward (-). */
	private boolean forward;
	/**
	 * @param fine {@code true} for the 0.05 s step, {@code false} for the 0.25 s step
	 * @param forward {@code true} for a forward (+) offset, {@code false} for backward
	 */
	public SpeedAdjustAction(VideoPresenter presenter, boolean fine, boolean forward) {
		this.presenter = presenter;
		this.fine = fine;
		this.forward = forward;
	}
	@Override
	public final boolean isVisible() {
		VideoTimelineController timeline = (presenter.session == null ? null : presenter.session.sessionState) == null ? null : (presenter.session == null ? null : presenter.session.sessionState).tooltipLayer;
		// The step size offered depends on state. Fine steps show while activeSync is missing or
		// active, coarse steps otherwise.
		return fine == (timeline == null ? false : (timeline.activeSync == null || timeline.activeSync.series == null || timeline.activeSync.series.isActive()));
	}
	@Override
	public final void execute(Object param) {
		VideoTimelineController timeline = (presenter.session == null ? null : presenter.session.sessionState) == null ? null : (presenter.session == null ? null : presenter.session.sessionState).tooltipLayer;
		// Does nothing until the graph position has been resolved.
		if (timeline == null || Double.isNaN(presenter.graphPosition)) return;
		double increment = fine ? 0.05 : 0.25;
		double delta = forward ? increment : -increment;
		if (timeline.activeSync != null) {
			Timeline2.Track track = timeline.queue.getCurrentTrack();
			Occurrence seg = timeline.activeSync;
			TrackSession tsd = timeline.context.feed;
			if (seg != null && !Double.isNaN(seg.start)) {
				// The new start is the scrub start plus delta. For example, parent end 10 + length
				// 2 with delta -0.25 gives 11.75. The track is then rebuilt.
				seg.series.start = (seg.series.parent != null ? seg.series.parent.getEnd() + seg.series.parent.length : seg.series.start) + delta;
				track.rebuild(tsd);
			}
			// Re-read after the rebuild, which can replace the selected segment.
			timeline.activeSync = timeline.queue.getCurrentTrack().selectedSegment;
			timeline.context.chart.post(SessionEvent.VideoMarkers);
		}
		// The graph position moves by the same delta, clamped to the bounds.
		presenter.graphPosition = timeline.clampToBounds(presenter.graphPosition + delta);
		presenter.updateMovingPosition();
		HomeNavigator notifier = presenter.activity.getMessageBus();
		FormatSettings2 fmt = presenter.context.getPrefs();
		int msgId = delta < 0 ? 108 : 107;
		// For example, 0.05 gives "50 ms". Locale.US keeps the digits ASCII.
		String label = String.format(Locale.US, "%d ms", Long.valueOf(Math.round(Math.abs(delta) * 1000.0)));
		notifier.setEnabledFlag(String.format(fmt.getString(10, msgId, ""), label), false);
	}
}
