package app.core;

public final class TrapEditorPresenter$25 extends TextField {
    private TrapEditorPresenter owner;

    public TrapEditorPresenter$25(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public void setText(String text) {
        // Empty input is ignored, so the description cannot be cleared. A non-empty value expects
        // a current track.
        if (text.length() > 0) {
            TrapEditorPresenter.getCurrentTrack(this.owner).description = text;
        }
    }

    @Override
    public String getText() {
        return TrapEditorPresenter.getCurrentTrack(this.owner) != null ? TrapEditorPresenter.getCurrentTrack(this.owner).description : "";
    }

    @Override
    public InputType getInputType() {
        return InputType.TextCapSentencesAndAutoCorrect;
    }
}
