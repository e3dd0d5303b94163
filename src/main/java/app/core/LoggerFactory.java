package app.core;

import android.content.Context;

import java.io.File;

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
     * Opens a new recording session and connects the configured devices to its current track, whose
     * store gets their records; the track's lines go to the store once it knows the position source.
     * Its lap figures follow the position source; the vehicle profile's channels are asked of the
     * vehicle adapters.
     */
    public void startRecording() {
        RecordingSession session = appContext.getFileHelper().helper.openActive();
        if (session == null)
            return;
        TrackSession track = session.current;
        // the live lap figures, fed with the position source's values and read by the timer page;
        // they pass on the store's live difference to the compared lap (reversed)
        session.output = IndicatorOutput.ofSeries(session.client, session.state.series, true, session);
        session.state.tracker = session.output;
        ConnectionManager connections = appContext.connectionManager;
        connections.createConnections(ExpertCommandBuilder.create(appContext, false), track, new File(session.session.directory), true);
        track.applyConfig(connections.collectPids());
        connections.setActivePid(track.threshold);
        appContext.getLogSessionManager().writer = track;
        connections.connect();
        connections.sendPidsForMode(2);
        connections.sendPidsForMode(1);
        connections.requestPriorityPids();
        session.load();
    }

    /**
     * Closes the active recording session, keeping what it recorded, after closing the connections
     * that fed it.
     */
    public void stopRecording() {
        appContext.connectionManager.clearConnections();
        appContext.getLogSessionManager().writer = null;
        appContext.getFileHelper().helper.closeActive(false);
    }
}
