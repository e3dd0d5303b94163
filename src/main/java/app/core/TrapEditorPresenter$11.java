package app.core;

/**
 * Duplicate-track action: after confirmation it saves a renamed copy and switches the editor to
 * it.
 */
public final class TrapEditorPresenter$11 extends CheckableItem2 {
    final TrapEditorPresenter owner;

    public TrapEditorPresenter$11(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    /**
     * When editing is unlocked and a track is present, this is the exact complement of
     * TrapEditorPresenter$13.isVisible, so only one of the two shows.
     */
    @Override
    public boolean isVisible() {
        return !TrapEditorPresenter.isEditLocked(this.owner) && TrapEditorPresenter.getCurrentTrack(this.owner) != null
                && (TrapEditorPresenter.getTrackSelection(this.owner).trackId == 9223372036854775806L
                || !TrapLine.isValidId(TrapEditorPresenter.getCurrentTrack(this.owner).id)
                || TrapEditorPresenter.isTrackEditable(this.owner));
    }

    @Override
    public boolean isEnabled() {
        // Example tracks cannot be duplicated.
        return (TrapEditorPresenter.getCurrentTrack(this.owner) == null || TrapEditorPresenter.getCurrentTrack(this.owner).example) ? false : true;
    }

    @Override
    public void execute(Object param) {
        final TrapEditorPresenter presenter = this.owner;
        TrapEditorPresenter.getNavigator(this.owner).askChoice(TrapEditorPresenter.getContext(this.owner).getStrings().getString(10, 1702, ""), TrapEditorPresenter.getContext(this.owner).getStrings().getString(10, 1703, ""), new HomeNavigator.Callback() {
            @Override
            public void run2() {
                // The copy becomes the current track first, so the rename and insert below act on
                // the copy and leave the original untouched.
                TrapEditorPresenter.setEditedTrack(presenter, TrapLine.copy(TrapEditorPresenter.getCurrentTrack(presenter)));
                TrapEditorPresenter.getCurrentTrack(presenter).mName = String.format(TrapEditorPresenter.getContext(presenter).getStrings().getString(10, 1704, ""), new Object[]{TrapEditorPresenter.getCurrentTrack(presenter).mName});
                TrapEditorPresenter.getContext(presenter).getStorage().trackStore.insertTrack(TrapEditorPresenter.getCurrentTrack(presenter));
                // The selection is built after insertTrack, from the copy's id.
                TrapEditorPresenter.setTrackSelection(presenter, TrackSelection.ofId(TrapEditorPresenter.getCurrentTrack(presenter).id));
                if (TrapEditorPresenter.getMapPresenter(presenter) != null) {
                    TrapEditorPresenter.getMapPresenter(presenter).showTrack(TrapEditorPresenter.getCurrentTrack(presenter));
                }
                TrapEditorPresenter.getView(presenter).refresh();
            }
        });
    }
}
