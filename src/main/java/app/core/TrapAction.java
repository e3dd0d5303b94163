package app.core;

/**
 * A button of the "add trap" page: adds a trap of one type (3 start-finish, 1 start, 5 standing
 * start, 2 finish, 4 split).
 */
public final class TrapAction extends Action2 {
    private final TrapsPresenter presenter;
    private final int type;

    public TrapAction(TrapsPresenter presenter, int type) {
        this.presenter = presenter;
        this.type = type;
    }

    @Override
    public final boolean isEnabled() {
        return presenter.canAddTrap();
    }

    @Override
    public final void execute(Object arg) {
        presenter.addTrap(type);
    }
}
