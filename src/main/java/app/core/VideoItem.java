/*
 * Action on the camera fragment, shown only while some session is active, that clears every camera
 * switch, resumes the enabled sessions and refreshes the view.
 */
package app.core;

public final class VideoItem extends Action2 {
    private CameraFragment fragment;

    public VideoItem(CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean isVisible() {
        return this.fragment.sessionManager.anyActive();
    }

    @Override
    public final void execute(Object obj) {
        String tag = CameraFragment.TAG;
        this.fragment.resetCameras();
        this.fragment.sessionManager.resumeEnabled();
        this.fragment.refreshView();
    }
}
