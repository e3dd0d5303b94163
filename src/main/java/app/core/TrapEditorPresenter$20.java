package app.core;

/**
 * Lock/unlock toggle, with one instance per wantedState. It is shown only while the track's locked
 * state equals wantedState, and execute stores the opposite.
 */
public final class TrapEditorPresenter$20 extends CheckableItem2 {
    private TrapEditorPresenter owner;
    private boolean wantedState;

    public TrapEditorPresenter$20(TrapEditorPresenter presenter, boolean z) {
        this.owner = presenter;
        this.wantedState = z;
    }

    @Override
    public boolean isEnabled() {
        boolean z = false;
        // Enabled when the track already counts as locked, or when it has both a primary and a
        // secondary trap.
        if (!TrapEditorPresenter.isEditLocked(this.owner) && TrapEditorPresenter.getCurrentTrack(this.owner) != null && ((TrapEditorPresenter.getCurrentTrack(this.owner).trapsLocked || TrapLine.isValidId(TrapEditorPresenter.getCurrentTrack(this.owner).id)) || (TrapEditorPresenter.getCurrentTrack(this.owner).hasSecondaryTrap() && TrapEditorPresenter.getCurrentTrack(this.owner).hasPrimaryTrap()))) {
            z = true;
        }
        return z;
    }

    @Override
    public boolean isVisible() {
        boolean z = false;
        if (!(TrapEditorPresenter.getCurrentTrack(this.owner) == null || (TrapEditorPresenter.getTrackSelection(this.owner).trackId == 9223372036854775806L ? 1 : 0) != 0 || TrapLine.isValidId(TrapEditorPresenter.getCurrentTrack(this.owner).id) || !TrapEditorPresenter.isTrackEditable(this.owner))) {
            z = this.wantedState == (TrapEditorPresenter.getCurrentTrack(this.owner).trapsLocked || TrapLine.isValidId(TrapEditorPresenter.getCurrentTrack(this.owner).id));
        }
        return z;
    }

    @Override
    public void execute(Object param) {
        TrapEditorPresenter.getCurrentTrack(this.owner).trapsLocked = !this.wantedState;
        TrapEditorPresenter.getView(this.owner).refresh();
    }
}
