/*
 * Action on the camera fragment that clears every camera switch, resets the enabled sessions and
 * refreshes. It is shown only while no session is active, and enabled only when all sessions are
 * initialized and no enabled one is paused.
 */
package app.core;

public final class CameraItem extends Action2 {
    private CameraFragment fragment;

    public CameraItem(CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean isVisible() {
        return !this.fragment.sessionManager.anyActive();
    }

    @Override
    public final boolean isEnabled() {
        return this.fragment.sessionManager.allInitialized() && !this.fragment.sessionManager.anyEnabledPaused();
    }

    @Override
    public final void execute(Object obj) {
        String tag = CameraFragment.TAG;
        this.fragment.resetCameras();
        this.fragment.sessionManager.resetEnabled();
        this.fragment.refreshView();
    }
}
