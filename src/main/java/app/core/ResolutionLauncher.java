package app.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

/**
 * A simple View.OnClickListener that starts a resolution.
 */
public final class ResolutionLauncher implements View.OnClickListener {
    private final Context context;
    private final Intent intent;

    /**
     * Constructs a new object.
     *
     * @param context The context to use to start the activity.
     * @param intent The intent to use to start the activity.
     */
    public ResolutionLauncher(final Context context, final Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    /**
     * Callback for the view.
     *
     * @param view The view that was clicked.
     */
    @Override
    public final void onClick(final View view) {
        try {
            this.context.startActivity(this.intent);
        } 
        catch (ActivityNotFoundException e) {
            Log.e("DeferredLifecycleHelper", "Failed to start resolution intent", e);
        }
    }
}
