package app.core.hidden;

import android.app.Fragment;
import android.os.Bundle;

import app.core.BaseActivity;
import app.core.SavedStates;

/**
 * Stand-in for the hidden headless fragment that hosts a start event page on the screen that
 * logged the event. It builds the page for the screen's presenter and forwards start to it.
 */
public final class StartEventFragment extends Fragment {
    private StartEventPage page;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!(getActivity() instanceof BaseActivity) || ((BaseActivity) getActivity()).presenter == null) {
            return;
        }
        page = new StartEventPage(((BaseActivity) getActivity()).presenter);
        Bundle arguments = getArguments();
        Bundle state = arguments == null ? null : arguments.getBundle("coState");
        if (!page.restoreState(state == null ? null : new SavedStates.CoState(state), null)) {
            page = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (page != null) {
            page.start();
        }
    }
}
