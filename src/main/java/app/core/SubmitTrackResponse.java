package app.core;

final class SubmitTrackResponse implements ResultCallback {
    private SubmitTrackCallback outerCallback;

    SubmitTrackResponse(SubmitTrackCallback callback) {
        this.outerCallback = callback;
    }

    @Override
    public final void onResult(Object result, Exception exception) {
        // The cast runs before the exception check; a null result casts without error.
        ApiResponses.TrackResult trackResult = (ApiResponses.TrackResult) result;
        // A result with success false and no exception shows neither a notice nor an error.
        if (exception == null) {
            if (trackResult.success) {
                TrapEditorPresenter.markSubmitted();
                FileNameResolver fileNameResolver = TrapEditorPresenter.getEnvironment(this.outerCallback.item.owner).getSession().registry;
                TrapLine updatedTrap = TrapEditorPresenter.getTrack(this.outerCallback.item.owner);
                long j = trackResult.newTrackId;
                TrapLine trapLine = updatedTrap;
                // A newTrackId of Long.MAX_VALUE means no new id, so the track keeps its current
                // one.
                if (trapLine != null && j != Long.MAX_VALUE) {
                    // The track leaves the store before its id changes and is added back
                    // afterwards, so the store is never updated under the old id.
                    fileNameResolver.trackStore.remove(updatedTrap);
                    updatedTrap.id = j;
                    fileNameResolver.trackStore.add(updatedTrap);
                    fileNameResolver.dirty = true;
                }
                FileNameResolver fileNameResolver2 = TrapEditorPresenter.getEnvironment(this.outerCallback.item.owner).getSession().registry;
                TrapLine trapLine2 = TrapEditorPresenter.getTrack(this.outerCallback.item.owner);
                trapLine2.centerLongitude = Double.NaN;
                trapLine2.centerLatitude = Double.NaN;
                trapLine2.modifiedTime = System.currentTimeMillis();
                fileNameResolver2.dirty = true;
                if (fileNameResolver2.listener != null) {
                    fileNameResolver2.listener.notifyTrapLineChanged(trapLine2, null);
                }
                ViewTag navigator = TrapEditorPresenter.getNavigator(this.outerCallback.item.owner);
                AppEnvironment env = TrapEditorPresenter.getEnvironment(this.outerCallback.item.owner);
                navigator.setNotice(env.getStrings().getString(10, 1709, ""), false);
            }
        } else {
            TrapEditorPresenter.getNavigator(this.outerCallback.item.owner).showError(exception);
        }
        // Busy is cleared and the view refreshed whatever the outcome, including a failed or
        // unsuccessful result.
        TrapEditorPresenter.setBusy(this.outerCallback.item.owner, false);
        TrapEditorPresenter.getView(this.outerCallback.item.owner).refresh();
    }
}
