package app.core;

public final class TrapEditorPresenter$22 extends Action2 {
    private TrapEditorPresenter owner;

    public TrapEditorPresenter$22(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public boolean isVisible() {
        boolean z = false;
        // Shown only for an unlocked track whose traps are editable, meaning not trapsLocked and
        // without a valid id.
        if (!TrapEditorPresenter.isEditLocked(this.owner) && TrapEditorPresenter.getCurrentTrack(this.owner) != null && !(TrapEditorPresenter.getCurrentTrack(this.owner).trapsLocked || TrapLine.isValidId(TrapEditorPresenter.getCurrentTrack(this.owner).id))) {
            z = true;
        }
        return z;
    }

    @Override
    public void execute(Object param) {
        if (TrapEditorPresenter.getCurrentTrack(this.owner) != null) {
            // Opens the track details view.
            TrapEditorPresenter.showTrackDetails(this.owner);
        }
    }
}
