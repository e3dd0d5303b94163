package app.core;

public final class SubmitTrackItem extends CheckableItem2 {
    final TrapEditorPresenter owner;

    public SubmitTrackItem(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public final boolean isVisible() {
        // Shown only when idle, with a loaded track whose id is not yet valid, and while pendingId
        // differs from Long.MAX_VALUE - 1.
        return !TrapEditorPresenter.isBusy(this.owner) && TrapEditorPresenter.getTrack(this.owner) != null && TrapEditorPresenter.getLoadedState(this.owner).pendingId != 9223372036854775806L && !TrapLine.isValidId(TrapEditorPresenter.getTrack(this.owner).id);
    }

    @Override
    public final boolean isEnabled() {
        // Enabled only when the config allows submitting and the track has a modified time plus
        // both traps.
        return TrapEditorPresenter.getEnvironment(this.owner).getConfig().canSubmit && TrapEditorPresenter.getTrack(this.owner) != null && TrapEditorPresenter.getTrack(this.owner).modifiedTime != null && TrapEditorPresenter.getTrack(this.owner).hasSecondaryTrap() && TrapEditorPresenter.getTrack(this.owner).hasPrimaryTrap();
    }

    @Override
    public final void execute(Object parameter) {
        AppEnvironment env = TrapEditorPresenter.getEnvironment(this.owner);
        ViewTag navigator = TrapEditorPresenter.getNavigator(this.owner);
        CharSequence message = env.getStrings().getString(10, 1707, "");
        CharSequence str = env.getStrings().getString(10, 1708, "");

        // Nothing is sent here; the request starts only after the user confirms.
        navigator.askChoice(message, str, new SubmitTrackCallback(this));
    }
}
