/*
 * Works out a status message and a visibility flag for the active track and the best connection.
 * restoreState picks the active session's current track and returns false when there is none.
 * start refreshes, notifies the listener, and posts RefreshTask, which repeats the refresh and
 * notification every 500 ms until stop removes it. refresh prefers a connection message, then a
 * message about missing track data, and otherwise hides the panel.
 */
package app.core;

// Status message about the best connection or the active track's data, refreshed periodically.
public final class TrackStatusPanel extends EditorPage {
    public String statusText;
    public boolean visible;
    private final AppContext appContext;
    final StatusListener listener;
    private TrackSession track;
    RefreshTask refreshTask;
    TaskExecutor handler;

    public TrackStatusPanel(EditorPage page, StatusListener listener) {
        this.appContext = ((Presenter) page).getSessionInfo();
        this.listener = listener;
        this.handler = this.appContext.getFileHelper().createTask();
        this.refreshTask = new RefreshTask();
    }

    @Override
    public final boolean restoreState(KeyValueStore kv, KeyValueStore meta) {
        SessionManager sessionManager = this.appContext.getFileHelper().helper;
        // A missing active session gives no track, so restoreState returns false.
        this.track = sessionManager.activeSession == null ? null : sessionManager.activeSession.current;
        return this.track != null;
    }

    @Override
    public final void start() {
        this.refresh();
        this.listener.onStatusChanged();
        // The first periodic refresh comes 500 ms after the immediate one above.
        this.handler.postDelayed(this.refreshTask, 500);
    }

    @Override
    public final void stop() {
        this.handler.removeCallbacks(this.refreshTask);
    }

    public final void refresh() {
        BaseConnection connection = this.appContext.connectionManager.findBestConnection();
        if (connection != null) {
            int statusId;
            // Three states have their own string ID; every other state, connected ones included,
            // uses 1903.
            switch (connection.getState()) {
                case ConnectedButNoData: {
                    statusId = 1901;
                    break;
                }
                case TrialExpired: {
                    statusId = 1902;
                    break;
                }
                case NoLocationPermission: {
                    statusId = 1905;
                    break;
                }
                default: {
                    statusId = 1903;
                    break;
                }
            }
            FormatSettings2 settings = this.appContext.getPrefs();
            String name = this.appContext.getLocaleFormatter().getErrorMessage(connection.builder.spec);
            // The preference string is used as a format pattern, with the connection's name as its
            // argument. The default "" gives an empty message.
            this.statusText = String.format(settings.getString(10, statusId, ""), name);
            this.visible = true;
        } else if (!this.track.hasValue(this.track.threshold)) {
            this.statusText = this.appContext.getPrefs().getString(10, 1904, "");
            this.visible = true;
        } else {
            // statusText keeps its last value while the panel is hidden.
            this.visible = false;
        }
    }

    public interface StatusListener {
        void onStatusChanged();
    }

    final class RefreshTask implements Runnable {
        private TrackStatusPanel panel = TrackStatusPanel.this;

        @Override
        public final void run() {
            TrackStatusPanel panel = this.panel;
            panel.refresh();
            panel.listener.onStatusChanged();
            // Reposting after each notification keeps the 500 ms cycle going until stop removes
            // it.
            this.panel.handler.postDelayed(this.panel.refreshTask, 500);
        }
    }
}
