package app.core;

public final class TrapEditorPresenter$15 extends CheckableItem2 {
    private TrapEditorPresenter owner;

    public TrapEditorPresenter$15(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public boolean isVisible() {
        // The only reopen action shown for selection id 9223372036854775806. It needs an unlocked
        // editor with a track.
        return (TrapEditorPresenter.isEditLocked(this.owner) || TrapEditorPresenter.getCurrentTrack(this.owner) == null || (TrapEditorPresenter.getTrackSelection(this.owner).trackId == 9223372036854775806L ? 1 : 0) == 0) ? false : true;
    }

    @Override
    public void execute(Object param) {
        TrapEditorPresenter.openTrack(this.owner, TrapEditorPresenter.getTrackSelection(this.owner));
    }
}
