package app.core;

/**
 * Delete action. Ordinary tracks are removed from the store; example tracks are hidden by a
 * setting instead.
 */
public final class TrapEditorPresenter$14 extends CheckableItem2 {
    final TrapEditorPresenter owner;

    public TrapEditorPresenter$14(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public boolean isVisible() {
        // Needs an unlocked, editable, ready track outside selection id 9223372036854775806.
        return (TrapEditorPresenter.isEditLocked(this.owner) || TrapEditorPresenter.getCurrentTrack(this.owner) == null || (TrapEditorPresenter.getTrackSelection(this.owner).trackId == 9223372036854775806L ? 1 : 0) != 0 || !TrapEditorPresenter.isTrackEditable(this.owner) || !TrapEditorPresenter.isReady(this.owner)) ? false : true;
    }

    @Override
    public void execute(Object param) {
        if (TrapEditorPresenter.getCurrentTrack(this.owner) == null || !TrapEditorPresenter.getCurrentTrack(this.owner).example) {
            final TrapEditorPresenter presenter = this.owner;
            TrapEditorPresenter.getNavigator(this.owner).askChoice(TrapEditorPresenter.getContext(this.owner).getStrings().getString(10, 3501, ""), String.format(TrapEditorPresenter.getContext(this.owner).getStrings().getString(10, 3502, ""), new Object[]{TrapEditorPresenter.getCurrentTrack(this.owner).mName}), new HomeNavigator.Callback() {
                @Override
                public void run2() {
                    // The current track is read again at confirmation time, since it may have
                    // changed or been cleared while the dialog was open.
                    if (TrapEditorPresenter.getCurrentTrack(presenter) != null) {
                        FileNameResolver trackStore = TrapEditorPresenter.getContext(presenter).getStorage().trackStore;
                        TrapLine track = TrapEditorPresenter.getCurrentTrack(presenter);
                        trackStore.trackList.removeTrack(track);
                        // The store is marked modified after the list removal. The navigator then
                        // closes because the track is gone.
                        trackStore.modified = true;
                        TrapEditorPresenter.getNavigator(presenter).close();
                    }
                }
            });
            return;
        }
        final TrapEditorPresenter presenter = this.owner;
        TrapEditorPresenter.getNavigator(this.owner).askChoice(TrapEditorPresenter.getContext(this.owner).getStrings().getString(10, 1503, ""), TrapEditorPresenter.getContext(this.owner).getStrings().getString(10, 1504, ""), new HomeNavigator.Callback() {
            @Override
            public void run2() {
                if (TrapEditorPresenter.getCurrentTrack(presenter) != null) {
                    // The example is not deleted; turning off "generalShowExample" hides it.
                    TrapEditorPresenter.getContext(presenter).settings.setBoolean("generalShowExample", false);
                    TrapEditorPresenter.getNavigator(presenter).close();
                }
            }
        });
    }
}
