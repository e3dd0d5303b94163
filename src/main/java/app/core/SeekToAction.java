package app.core;

import app.core.Chart.SessionEvent;

/** Moves the active sync segment to the found frame time and seeks there. */
public final class SeekToAction extends CheckableItem2 {
	private VideoPresenter presenter;
	public SeekToAction(VideoPresenter presenter) {
		this.presenter = presenter;
	}
	@Override
	public final boolean isVisible() {
		VideoTimelineController md = (presenter.session == null ? null : presenter.session.sessionState) == null ? null : (presenter.session == null ? null : presenter.session.sessionState).tooltipLayer;
		// Visible only when activeSync has an inactive series. Hidden without md.
		return !(md == null ? false : (md.activeSync == null || md.activeSync.series == null || md.activeSync.series.isActive()));
	}
	@Override
	public final boolean isEnabled() {
		// Enabled once SeekResultCallback has stored a target.
		return !Double.isNaN(presenter.seekTarget);
	}
	@Override
	public final void execute(Object param) {
		VideoTimelineController md = (presenter.session == null ? null : presenter.session.sessionState) == null ? null : (presenter.session == null ? null : presenter.session.sessionState).tooltipLayer;
		if (md == null) return;
		double target = presenter.seekTarget;
		if (md.activeSync != null) {
			Timeline2.Track track = md.queue.getCurrentTrack();
			Occurrence seg = md.activeSync;
			TrackSession tsd = md.context.feed;
			// The segment start is set directly to the target, then the track is rebuilt and
			// activeSync re-read.
			if (seg != null) { seg.series.start = target;
				track.rebuild(tsd);
			}
			md.activeSync = md.queue.getCurrentTrack().selectedSegment;
			md.context.chart.post(SessionEvent.VideoMarkers);
		}
		// Markers are forced on. seekTarget is not cleared, so repeating the action reapplies the
		// same target.
		md.updateMarkers(true);
		presenter.graphPosition = md.clampToBounds(presenter.seekTarget);
		presenter.updateMovingPosition();
		presenter.session.post(SessionEvent.GraphMoving);
		presenter.refreshUi();
		presenter.activity.onFocusChanged(presenter.isSyncOverlayVisible());
		presenter.view.updateProgress();
		HomeNavigator notifier = presenter.activity.getMessageBus();
		FormatSettings2 fmt = presenter.context.getPrefs();
		notifier.setEnabledFlag(fmt.getString(10, 0x6a, ""), true);
	}
}
