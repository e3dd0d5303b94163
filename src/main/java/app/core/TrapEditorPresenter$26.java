package app.core;

/**
 * Deletes the trap at the current index after confirmation.
 */
public final class TrapEditorPresenter$26 extends Action2 {
    final TrapEditorPresenter owner;

    public TrapEditorPresenter$26(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public boolean isVisible() {
        boolean z = false;
        // Same visibility rule as TrapEditorPresenter$23: unlocked, viewing a track or trap, with
        // traps editable.
        if (!TrapEditorPresenter.isEditLocked(this.owner) && (TrapEditorPresenter.getEditorState(this.owner) == TrapEditorPresenter.EditorState.ViewingTrack || TrapEditorPresenter.getEditorState(this.owner) == TrapEditorPresenter.EditorState.ViewingTrap) && TrapEditorPresenter.getCurrentTrack(this.owner) != null && !(TrapEditorPresenter.getCurrentTrack(this.owner).trapsLocked || TrapLine.isValidId(TrapEditorPresenter.getCurrentTrack(this.owner).id))) {
            z = true;
        }
        return z;
    }

    @Override
    public void execute(Object param) {
        if (TrapEditorPresenter.getCurrentTrack(this.owner) != null) {
            // The trap is captured before the dialog, so confirmation removes this trap even if
            // the index changes in the meantime.
            final Trap trap = TrapEditorPresenter.getCurrentTrack(this.owner).getTrap(TrapEditorPresenter.getTrapIndex(this.owner));
            if (trap != null) {
                final TrapEditorPresenter presenter = this.owner;
                TrapEditorPresenter.getNavigator(this.owner).askChoice(TrapEditorPresenter.getContext(this.owner).getStrings().getString(10, 3501, ""), String.format(TrapEditorPresenter.getContext(this.owner).getStrings().getString(10, 3502, ""), new Object[]{trap.mName}), new HomeNavigator.Callback() {
                    @Override
                    public void run2() {
                        TrapEditorPresenter.beginEdit(presenter);
                        TrapLine track = TrapEditorPresenter.getCurrentTrack(presenter);
                        // A track without a traps list is left as it is, but the metadata below is
                        // still updated, all between beginEdit and endEdit.
                        if (track.traps != null) {
                            track.traps.remove(trap);
                        }
                        FileNameResolver fileNameResolver = TrapEditorPresenter.getContext(presenter).getStorage().trackStore;
                        TrapLine edited = TrapEditorPresenter.getCurrentTrack(presenter);
                        // The center is cleared to NaN because the trap set changed. modifiedTime
                        // and the store's modified flag record the change.
                        edited.centerLatitude = Double.NaN;
                        edited.centerLongitude = Double.NaN;
                        edited.modifiedTime = System.currentTimeMillis();
                        fileNameResolver.modified = true;
                        if (fileNameResolver.listener != null) {
                            // Listeners are told about the change with null as the second
                            // argument.
                            fileNameResolver.listener.onTrackChanged(edited, null);
                        }
                        TrapEditorPresenter.endEdit(presenter);
                    }
                });
            }
        }
    }
}
