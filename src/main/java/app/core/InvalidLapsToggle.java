package app.core;

public final class InvalidLapsToggle extends CheckableItem2 {
    private SessionPresenter owner;

    public InvalidLapsToggle(SessionPresenter owner) {
        this.owner = owner;
    }

    @Override
    public boolean isCheckable() {
        return true;
    }

    /**
     * This does nothing; the toggle state changes only through setChecked.
     */
    @Override
    public void execute(Object arg) {
    }

    @Override
    public void setChecked(boolean checked) {
        SessionPresenter.access$3800(owner).settings.setBoolean("isInvalidLapsVisible", checked);
        // The setting is stored first, then access$4200 runs on the owner.
        SessionPresenter.access$4200(owner);
    }

    @Override
    public boolean isChecked() {
        Boolean b = (Boolean) SessionPresenter.access$3800(owner).settings.values.get("isInvalidLapsVisible");
        // A missing setting counts as unchecked.
        return b == null ? false : b.booleanValue();
    }
}
