package app.core;

/** Switches the sync marker mode on or off. */
public final class ModeToggleAction extends CheckableItem2 {
	private VideoPresenter presenter;
	private boolean active;
	public ModeToggleAction(VideoPresenter presenter, boolean active) {
		this.presenter = presenter;
		this.active = active;
	}
	@Override
	public final boolean isVisible() {
		VideoTimelineController md = (presenter.session == null ? null : presenter.session.sessionState) == null ? null : (presenter.session == null ? null : presenter.session.sessionState).tooltipLayer;
		// When md exists, exactly one of a true/false pair is visible. Without md, only the false
		// instance shows.
		return active == (md == null ? false : (md.activeSync == null || md.activeSync.series == null || md.activeSync.series.isActive()));
	}
	@Override
	public final void execute(Object metrics) {
		boolean flipped = !active;
		VideoTimelineController md = (presenter.session == null ? null : presenter.session.sessionState) == null ? null : (presenter.session == null ? null : presenter.session.sessionState).tooltipLayer;
		if (md == null) return;
		md.updateMarkers(flipped);
		presenter.refreshUi();
		presenter.activity.onFocusChanged(presenter.isSyncOverlayVisible());
		presenter.view.updateProgress();
		// The notice appears only when updateMarkers was given false.
		if (!flipped) presenter.activity.getMessageBus().setEnabledFlag(presenter.context.getPrefs().getString(10, 0x69, ""), true
		);
	}
}
