package app.core;

/**
 * Receives a frame time and stores it as the seek target when the current
 * segment placed there lies within the visible range.
 */
final class SeekResultCallback implements Task.ResultCallback {
	private VideoPresenter presenter;
	SeekResultCallback(VideoPresenter presenter) {
		this.presenter = presenter;
	}
	@Override
	public final void onResult(Object value, Exception failure) {
		// value must be a non-null Long. failure is never read.
		Long frameTime = (Long) value;
		SessionState ds = (presenter.session == null ? null : presenter.session.sessionState);
		if (ds == null) return;
		Timeline2.Track track = presenter.currentSelection();
		if (track == null) return;
		Clip seg = (track.selectedSegment == null ? null : track.selectedSegment.series);
		if (seg == null) return;
		double frameGps = ds.feed.session.getRelativeSeconds(frameTime.longValue());
		double segEnd = frameGps + seg.length;
		double viewLeft = Double.isNaN(ds.baseX) ? 0.0 : ds.baseX, viewRight = ds.getX();
		// Kept only if the segment overlaps the view. For example, with view 5..25 and length 3, a
		// frame at 1 ends at 4 and is dropped, while a frame at 3 ends at 6 and is kept.
		if (segEnd < viewLeft || frameGps > viewRight) return;
		presenter.seekTarget = frameGps;
		presenter.view.updateProgress();
	}
}
