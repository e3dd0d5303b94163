/*
 * When run2 is invoked, submits the presenter's current track to the server. It marks the
 * presenter busy and refreshes the view, then chains ensureLoggedIn(true) with a POST of the
 * track, wrapped in a TrackWrapper, to track/submit. The TrackResult goes to SubmitTrackResponse,
 * which clears the busy flag.
 */
package app.core;

final class SubmitTrackCallback implements HomeNavigator.Callback {
    final TrapEditorPresenter.SubmitTrackItem item;

    SubmitTrackCallback(TrapEditorPresenter.SubmitTrackItem submitItem) {
        this.item = submitItem;
    }

    @Override
    public final void run2() {
        // With no current track nothing happens, so busy is never set without a pending request
        // that will clear it.
        if (TrapEditorPresenter.getCurrentTrack(this.item.owner) != null) {
            TrapEditorPresenter.setBusy(this.item.owner, true);
            TrapEditorPresenter.getView(this.item.owner).refresh();
            TrapEditorPresenter trapEditorPresenter = this.item.owner;
            RemoteApi createPostRequest = TrapEditorPresenter.getContext(this.item.owner).getDataRegistry();
            TrapLine originalTrap = TrapEditorPresenter.getCurrentTrack(this.item.owner);
            ApiResponses.TrackWrapper trackWrapper = new ApiResponses.TrackWrapper();
            trackWrapper.track = originalTrap;
            RemoteApi remoteApi = createPostRequest;
            TrapEditorPresenter.executeRequest(trapEditorPresenter, remoteApi.ensureLoggedIn(true).then(new PostRequestTask(createPostRequest, "track/submit", ApiResponses.TrackResult.class, null, trackWrapper, ApiResponses.TrackWrapper.class)).subscribe(new SubmitTrackResponse(this)));
        }
    }
}
