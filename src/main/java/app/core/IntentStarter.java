package app.core;

import android.app.Activity;
import android.content.Intent;

// Action that starts an activity for a result when an intent is given.
final class IntentStarter extends Action {

    private final Intent intent;
    private final Activity activity;
    private final int requestCode;

    IntentStarter(Intent intent, Activity activity, int requestCode) {
        super();
        this.intent = intent;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    /**
     * A null intent makes this a no-op. The request code comes back to the activity with the
     * result.
     */
    @Override
    public final void run() {
        if (intent != null)
            activity.startActivityForResult(intent, requestCode);
    }
}
