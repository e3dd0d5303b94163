package app.core;

public final class DismissAction extends CheckableItem2 {
    private TrapEditorPresenter owner;

    public DismissAction(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public final void execute(Object arg) {
        // Always passes false to setDismissed; the argument is ignored.
        TrapEditorPresenter.setDismissed(this.owner, false);
    }
}
