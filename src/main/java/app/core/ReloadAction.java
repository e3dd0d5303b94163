package app.core;

/**
 * Action that reloads the owning presenter; the argument is ignored.
 */
public final class ReloadAction extends CheckableItem2 {
    private TrapEditorPresenter owner;

    public ReloadAction(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public final void execute(Object arg) {
        TrapEditorPresenter.reload(this.owner);
    }
}
