/*
 * An Action that, when performed, starts the stored intent for a result through the stored host
 * with the stored request code; a null intent makes perform do nothing.
 */
package app.core;

import android.content.Intent;

final class StartActivityAction extends Action {
    private final ActivityHost2 activityHost;
    private final Intent intent;
    private final int requestCode;

    StartActivityAction(Intent intent2, ActivityHost2 activityHost2, int i) {
        this.intent = intent2;
        this.activityHost = activityHost2;
        this.requestCode = i;
    }

    @Override
    public final void perform() {
        if (this.intent != null) {
            this.activityHost.startActivityForResult(this.intent, this.requestCode);
        }
    }
}
