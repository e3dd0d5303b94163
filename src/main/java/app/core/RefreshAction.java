package app.core;

/**
 * Action that refreshes the owning presenter; the argument is ignored.
 */
public final class RefreshAction extends CheckableItem2 {
    private TrapEditorPresenter owner;

    public RefreshAction(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public final void execute(Object arg) {
        TrapEditorPresenter.refresh(this.owner);
    }
}
