package app.core;

public final class TrapEditorPresenter$2 extends TextField {
    private TrapEditorPresenter owner;

    public TrapEditorPresenter$2(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public void setText(String text) {
        // Empty input is ignored, so the name cannot be cleared. A non-empty value requires a
        // selected trap, while getText returns "" without one.
        if (text.length() > 0) {
            TrapEditorPresenter.getSelectedTrap(this.owner).mName = text;
            TrapEditorPresenter.getView(this.owner).refresh();
        }
    }

    @Override
    public String getText() {
        return TrapEditorPresenter.getSelectedTrap(this.owner) != null ? TrapEditorPresenter.getSelectedTrap(this.owner).mName : "";
    }

    @Override
    public InputType getInputType() {
        return InputType.TextCapSentencesAndAutoCorrect;
    }
}
