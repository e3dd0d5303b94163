package app.core;

import android.content.Context;

/**
 * The recorder of live sessions: it is set up with the application context at start and closes the
 * session that is recording when recording stops.
 */
public final class LoggerFactory {
    private final AppContext appContext;
    private Context context;

    public LoggerFactory(AppContext appContext) {
        this.appContext = appContext;
    }

    public void initialize(Context context) {
        this.context = context;
    }

    /**
     * Closes the active recording session, keeping what it recorded.
     */
    public void stopRecording() {
        appContext.getFileHelper().helper.closeActive(false);
    }
}
