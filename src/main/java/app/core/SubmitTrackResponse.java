/*
 * Handles the result of the track submit request. On success it gives the current track its new id
 * from the server, resets its center coordinates, stamps its modification time, marks the store
 * modified, notifies any selector and shows a notice. On error it shows the exception. On every
 * path it then clears busy and refreshes the view.
 */
package app.core;

final class SubmitTrackResponse implements Task.ResultCallback {
    private SubmitTrackCallback outerCallback;

    SubmitTrackResponse(SubmitTrackCallback callback) {
        this.outerCallback = callback;
    }

    @Override
    public final void onResult(Object result, Exception exception) {
        ApiResponses.TrackResult trackResult = (ApiResponses.TrackResult) result;
        if (exception == null) {
            // A response with success false and no exception shows nothing, but busy is still
            // cleared below.
            if (trackResult.success) {
                TrapEditorPresenter.markSubmitted();
                FileNameResolver fileNameResolver = TrapEditorPresenter.getContext(this.outerCallback.item.owner).getFileHelper().listeners;
                TrapLine updatedTrap = TrapEditorPresenter.getCurrentTrack(this.outerCallback.item.owner);
                long j = trackResult.newTrackId;
                TrapLine trapLine = updatedTrap;
                // Long.MAX_VALUE means no new id came back, so the track keeps its id; otherwise
                // it is removed, given the new id, then added back to the resolver.
                if (trapLine != null && j != Long.MAX_VALUE) {
                    fileNameResolver.remove(updatedTrap);
                    updatedTrap.id = j;
                    fileNameResolver.add(updatedTrap);
                    fileNameResolver.modified = true;
                }
                FileNameResolver fileNameResolver2 = TrapEditorPresenter.getContext(this.outerCallback.item.owner).getFileHelper().listeners;
                TrapLine trapLine2 = TrapEditorPresenter.getCurrentTrack(this.outerCallback.item.owner);
                if (trapLine2 != null) {
                    // The center coordinates become NaN and modifiedTime becomes the current epoch
                    // milliseconds; the listener, if set, receives the track with a null second
                    // argument.
                    trapLine2.centerLongitude = Double.NaN;
                    trapLine2.centerLatitude = Double.NaN;
                    trapLine2.modifiedTime = System.currentTimeMillis();
                    fileNameResolver2.modified = true;
                    if (fileNameResolver2.trapLineSelector != null) {
                        fileNameResolver2.trapLineSelector.onTrapChanged(trapLine2, null);
                    }
                }
                HomeNavigator navigator = TrapEditorPresenter.getNavigator(this.outerCallback.item.owner);
                AppContext env = TrapEditorPresenter.getContext(this.outerCallback.item.owner);
                navigator.setNotice(env.getPrefs().getString(10, 1709, ""), false);
            }
        } else {
            TrapEditorPresenter.getNavigator(this.outerCallback.item.owner).showError(exception);
        }
        // This runs after both success and error, so the busy flag set in SubmitTrackCallback is
        // always cleared.
        TrapEditorPresenter.setBusy(this.outerCallback.item.owner, false);
        TrapEditorPresenter.getView(this.outerCallback.item.owner).refresh();
    }
}
