/*
 * Hosts an EditorPage presenter in a fragment and forwards lifecycle, state saving, activity
 * results and permission results to it. In onActivityCreated it builds the presenter with the
 * BaseActivity's presenter as parent, calls the onCoReady hook, and then restores state from the
 * "coState" bundles of the arguments and the saved instance state. A failed restore drops the
 * presenter, and each callback checks for null. Unlike CoDialogFragment, it keeps no request id
 * and sends no result to a parent.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class CoFragment<P extends EditorPage, V> extends FragmentResultDispatcher {
    /**
     * The cast runs at construction, so a timerProvider of another type makes instantiation throw.
     */
    private final PermissionHelper permissionManager = (PermissionHelper) AppSingleton.getInstance().timerProvider;
    private final ResultHandler activityResultRouter = AppSingleton.getInstance().rendererFactory;
    /**
     * Public so that CoDialogFragment.onStop can pass a dismissed dialog's result to this
     * presenter's handleResult.
     */
    public P presenter;
    private ViewTag presenterContext;

    /**
     * The activity's presenter is passed as parentPresenter, so a child page can reach its host
     * page.
     */
    protected abstract EditorPage createPresenter(ViewTag navigator, EditorPage parentPresenter);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        BaseActivity parent = (BaseActivity) getActivity();
        // Without an activity, no presenter is made and every callback becomes a no-op; a host
        // that is not a BaseActivity makes the cast above throw.
        if(parent != null) {
            presenterContext = new ViewTag(this, parent.session);
            presenter = (P) createPresenter(presenterContext, parent.presenter);

            // Runs after the presenter exists but before its state is restored, and before a
            // failed restore can null it.
            onCoReady();

            EditorPage presenter = this.presenter;
            Bundle arguments = getArguments();
            SavedStates.CoState argumentsState;
            if (arguments == null) {
                argumentsState = null;
            } else {
                Bundle stateBundle = arguments.getBundle("coState");
                argumentsState = stateBundle == null ? null : new SavedStates.CoState(stateBundle);
            }
            SavedStates.CoState restoredState;
            if (savedInstanceState == null) {
                restoredState = null;
            } else {
                Bundle stateBundle = savedInstanceState.getBundle("coState");
                restoredState = stateBundle == null ? null : new SavedStates.CoState(stateBundle);
            }
            // A false return sets the field to null, but the local copy used here stays valid
            // until this method returns.
            if (!presenter.restoreState(argumentsState, restoredState)) {
                this.presenter = null;
            }
        }
    }

    /**
     * Empty by default; subclasses override it to act once the presenter has been created.
     */
    protected void onCoReady() {

    }

    @Override
    public void onResume() {
        super.onResume();
        if(presenter != null)
            presenter.resume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if(presenter != null)
            presenter.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(presenter != null)
            presenter.pause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(presenter != null)
            presenter.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(presenter != null)
            presenter.destroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(presenter != null) {
            KeyValueStore savedState = presenter.saveState();
            if(outState != null && savedState != null) {
                // Written under "coState", the key onActivityCreated reads back; saveState must
                // return a SavedStates.CoState or the cast throws.
                outState.putBundle("coState", ((SavedStates.CoState) savedState).bundle);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are dropped before the router sees them.
        if(resultCode == Activity.RESULT_OK) {
            KeyValueStore result = activityResultRouter.handleResult(requestCode, data);

            // When the router gives nothing, a "coState" bundle in the extras is used. This path
            // is skipped when data is null.
            if(result == null && data != null)
            {
                Bundle extras = data.getExtras();
                if(extras != null) {
                    Bundle stateBundle = extras.getBundle("coState");
                    if(stateBundle != null)
                        result = new SavedStates.CoState(stateBundle);
                }
            }

            // A result is dropped when there is no presenter, for example after restoreState
            // returned false.
            if(result != null && presenter != null) {
                presenter.handleResult(result, requestCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go to the shared helper, not to the presenter.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
