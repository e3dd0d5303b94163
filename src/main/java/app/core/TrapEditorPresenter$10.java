package app.core;

/**
 * Action whose only effect is TrapEditorPresenter.applyChanges on the owner.
 */
public final class TrapEditorPresenter$10 extends CheckableItem2 {
    private TrapEditorPresenter owner;

    public TrapEditorPresenter$10(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public void execute(Object param) {
        TrapEditorPresenter.applyChanges(this.owner);
    }
}
