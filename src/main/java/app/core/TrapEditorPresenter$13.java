package app.core;

public final class TrapEditorPresenter$13 extends CheckableItem2 {
    private TrapEditorPresenter owner;

    public TrapEditorPresenter$13(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    /**
     * Shown only for a track with a valid id that is not editable and not under selection id
     * 9223372036854775806. Execute then reopens the current selection.
     */
    @Override
    public boolean isVisible() {
        boolean z = true;
        if (TrapEditorPresenter.isEditLocked(this.owner) || TrapEditorPresenter.getCurrentTrack(this.owner) == null || (TrapEditorPresenter.getTrackSelection(this.owner).trackId == 9223372036854775806L ? 1 : 0) != 0 || TrapEditorPresenter.isTrackEditable(this.owner) || !TrapLine.isValidId(TrapEditorPresenter.getCurrentTrack(this.owner).id)) {
            z = false;
        }
        return z;
    }

    @Override
    public void execute(Object param) {
        TrapEditorPresenter.openTrack(this.owner, TrapEditorPresenter.getTrackSelection(this.owner));
    }
}
