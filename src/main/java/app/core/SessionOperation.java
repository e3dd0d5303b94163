/*
 * Operation that, when executed, sends the contents manager's drive id, a fixed constant and its
 * request id to queryState on the remote service, with a DriveContentsCallback created for this
 * operation.
 */
package app.core;

final class SessionOperation extends ApiOperation {
    private final ContentsManager contentsManager;

    SessionOperation(ContentsManager contentsManager, ApiClient3 taskDispatcher) {
        super(taskDispatcher);
        this.contentsManager = contentsManager;
    }

    @Override
    public final void execute(ApiClient apiClient) {
        ((RemoteServiceApi) ((ClientHolder) apiClient).getClient()).queryState(new OpenFileRequest(this.contentsManager.getDriveId(), 536870912, this.contentsManager.request.getRequestId()), new DriveContentsCallback(this, null));
    }
}
