/*
 * Hosts an EditorPage presenter inside a platform DialogFragment and forwards lifecycle, state
 * saving, activity results and permission results to it. A subclass must call initPresenter
 * itself, because no callback here does. initPresenter reads requestId from the arguments, builds
 * the presenter through createPresenter, and hands it the "coState" bundles from the arguments and
 * from the saved instance state. If restoring fails, the presenter is dropped, and every later
 * callback checks for null. When the dialog is being removed, onStop hands pendingResult and
 * requestId to the presenter of the parent CoFragment or else of the BaseActivity.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class CoDialogFragment<P extends EditorPage> extends android.app.DialogFragment {
    /**
     * The cast runs when the fragment is constructed, so a singleton timerProvider that is not a
     * PermissionHelper makes instantiation throw.
     */
    private final PermissionHelper permissionManager = (PermissionHelper) AppSingleton.getInstance().timerProvider;
    private final ResultHandler activityResultRouter = AppSingleton.getInstance().rendererFactory;
    public P presenter;
    /**
     * Sent to the parent presenter in onStop only while the dialog is being removed; null means
     * nothing is delivered.
     */
    KeyValueStore pendingResult;
    private ViewTag presenterContext;
    /**
     * Taken from the "requestId" argument and sent with pendingResult so the receiving presenter's
     * handleResult can tell which request finished.
     */
    private int requestId;

    /**
     * The returned page is cast to P without a check, so a presenter of the wrong type fails only
     * where it is later used as P.
     */
    protected abstract EditorPage createPresenter(ViewTag navigator);

    protected final void initPresenter(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Arguments must exist here, or getInt throws; a missing "requestId" key reads as 0.
        requestId = args.getInt("requestId");

        BaseActivity parent = (BaseActivity) getActivity();
        // With no attached activity the presenter stays unset and every lifecycle callback skips
        // it; a non-BaseActivity host makes the cast above throw.
        if(parent != null) {
            presenterContext = new ViewTag(this, parent.session);
            presenter = (P) createPresenter(presenterContext);

            P presenter = this.presenter;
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
            // Both states are passed, and either may be null; the presenter decides which wins,
            // and a false return discards it.
            if(!presenter.restoreState(argumentsState, restoredState)) {
                this.presenter = null;
            }
        }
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
        // isRemoving separates a real dismissal from a stop caused by backgrounding or recreation,
        // so the result is not delivered on those stops; with neither host type the result is
        // dropped.
        if(isRemoving() && pendingResult != null) {
            if(getParentFragment() instanceof CoFragment) {
                ((CoFragment)getParentFragment()).presenter.handleResult(pendingResult, requestId);
            } else if(getActivity() instanceof BaseActivity) {
                ((BaseActivity)getActivity()).presenter.handleResult(pendingResult, requestId);
            }
        }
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
                // Stored under the same "coState" key that initPresenter reads back; the
                // presenter's saveState must return a SavedStates.CoState or this cast throws.
                outState.putBundle("coState", ((SavedStates.CoState) savedState).bundle);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so cancelled or failed results never reach the presenter.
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

            // A result that arrives after the presenter was discarded by restoreState is ignored.
            if(result != null && presenter != null) {
                presenter.handleResult(result, requestCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go straight to the shared helper and never reach the presenter.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
