package app.core;

/**
 * Revert action: discards edits to the selected trap by reloading the stored trap at the current
 * index.
 */
public final class TrapEditorPresenter$23 extends Action2 {
    private TrapEditorPresenter owner;

    public TrapEditorPresenter$23(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public boolean isVisible() {
        boolean z = false;
        if (!TrapEditorPresenter.isEditLocked(this.owner) && (TrapEditorPresenter.getEditorState(this.owner) == TrapEditorPresenter.EditorState.ViewingTrack || TrapEditorPresenter.getEditorState(this.owner) == TrapEditorPresenter.EditorState.ViewingTrap) && TrapEditorPresenter.getCurrentTrack(this.owner) != null && !(TrapEditorPresenter.getCurrentTrack(this.owner).trapsLocked || TrapLine.isValidId(TrapEditorPresenter.getCurrentTrack(this.owner).id))) {
            z = true;
        }
        return z;
    }

    @Override
    public void execute(Object param) {
        Trap trap = TrapEditorPresenter.getCurrentTrack(this.owner).getTrap(TrapEditorPresenter.getTrapIndex(this.owner));
        if (trap != null) {
            // The selection gets a new Trap filled via copyFrom, not the stored instance. Dirty is
            // cleared because the selection now matches the stored trap.
            TrapEditorPresenter.setSelectedTrap(this.owner, new Trap().copyFrom(trap));
            TrapEditorPresenter.setDirty(this.owner, false);
        }
    }
}
