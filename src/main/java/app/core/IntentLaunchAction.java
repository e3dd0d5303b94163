/*
 * Launches the stored Intent for a result through the ActivityHost under the given request code,
 * and does nothing when the intent is null.
 */
package app.core;

import android.content.Intent;

final class IntentLaunchAction extends Action {
    private final Intent intent;
    private final ActivityHost host;
    private final int requestCode;

    IntentLaunchAction(Intent intent, ActivityHost host, int requestCode) {
        this.intent = intent;
        this.host = host;
        this.requestCode = requestCode;
    }

    @Override
    public final void launch() {
        if (intent != null) {
            host.startActivityForResult(intent, requestCode);
        }
    }
}
