/*
 * Action that runs the rotate action of the camera fragment's environment, passing its argument
 * through.
 */
package app.core;

public final class RotateItem extends Action2 {
    private CameraFragment fragment;

    public RotateItem(CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void execute(Object obj) {
        new Environment2.RotateAction(this.fragment.environment).execute(obj);
    }
}
