package app.core;

import java.io.File;
import java.util.List;

final public class SessionPresenter extends ConfigBase2 implements RecordingSession.SessionCallback, SessionState.Lifecycle, TrapLineSelector.TrapLineListener, StateListener {

    private static char[] scrambledChars = {'S', '\u1de9', '\u3b6b', '\u58d7', '\u7659', '\u93d3', '\ub126'};
    private static long scrambleKey = -6948778031646237300L;
    public final AppContext context;
    public final PreferenceHost screen;
    final SessionView ui;
    public LapTimesTable lapView;
    public RecordingSession session;
    String referenceSessionPath;
    String lapListCurrentPage;
    Prefs prefs;
    boolean relativeTimes;
    boolean hasData;
    boolean inStorage;
    boolean hasLaps;
    boolean paused;
    private boolean hasCheckedExampleVideos;
    private long lastRefreshNanos;
    private Presenter currentPresenter;
    private final boolean isDemo;

    public SessionPresenter(AppContext context, PreferenceHost screen, SessionView ui) {
        this.context = context;
        this.screen = screen;
        this.isDemo = false;
        this.ui = ui;
    }

    @Override
    public final PreferenceHost getErrorInfo() {
        return this.screen;
    }

    @Override
    public final AppContext getSessionInfo() {
        return this.context;
    }

    @Override
    public final void resume() {
        context.getEventBus().subscribe(unscrambleChars(7, 0, '\u0000').intern());
        session.listeners.add(this);
        session.lapEvents.listeners.add(this);
        session.selectionEvents.listeners.add(this);
        refreshIfDue(true);
        if (!hasCheckedExampleVideos) {
            hasCheckedExampleVideos = true;
            // True when a video of the session is not found in the example video list
            boolean missingVideo = false;
            if (session.sessionData.isExample) {
                List<ExampleVideo> exampleVideos = context.getExampleVideos();
                search:
                for (SessionSource source : session.getSources(true, true, true, true)) {
                    for (VideoReference video : source.descriptor.videos) {
                        if (ExampleVideos.find(exampleVideos, video.name) == null) {
                            missingVideo = true;
                            break search;
                        }
                    }
                }
            }
            if (missingVideo) {
                screen.askChoice(context.getResources().getString(10, 625, ""), context.getResources().getString(10, 626, ""), new PreferenceHost.Callback() {
                    @Override
                    public final void run2() {
                        screen.applyPreference(VideoSessionPresenter.createArgs(context, hasData, session.sessionData.directory, true));
                    }
                });
            }
        }
    }

    @Override
    public final void pause() {
        session.listeners.remove(this);
        session.lapEvents.listeners.remove(this);
        session.selectionEvents.listeners.remove(this);
        if (!paused) {
            session.stop();
        }
        if (context.getTimeSource() != null) {
            Object timeSource = context.getTimeSource();
            long latestTimestamp = session.getLatestTimestamp();
            try {
                ((Class<?>) TypeResolver.resolve(186, 3, '\u918e')).getMethod("\u02ce\u02ce", long.class)
                        .invoke(timeSource, latestTimestamp);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw rethrow(cause);
                }
                throw rethrow(e);
            }
        }
    }

    @Override
    public final void destroy() {
        lapView.selection.close();
        lapView = null;
        session = null;
    }

    @Override
    public final boolean restoreState(KeyValueStore bundle, KeyValueStore state) {
        if (bundle != null) {
            if (state == null) {
                state = bundle;
            }
            if (state != null) {
                String sessionPath = state.getString("sessionPath");
                session = context.getSessionComponent().sessionManager.openSession(sessionPath);
                if (session != null) {
                    hasData = SessionChecks.isDataAvailable(session);
                    boolean z = session.getEntries(null).size() > 0;
                    hasLaps = z;
                    SessionManager sessionManager = context.getSessionComponent().sessionManager;
                    Session3 sessionData = session.sessionData;
                    inStorage = sessionData.isExample || PathUtils.isWithin(new File(sessionData.directory), sessionManager.rootDir);
                    referenceSessionPath = state.getString("referenceSessionPath");
                    prefs = context.getPrefs("uiprefs_session");
                    relativeTimes = prefs.getBoolean("isRelativeTimes", false);
                    lapListCurrentPage = prefs.getString("lapListCurrentPage", null);
                    lapView = new LapTimesTable(context, context.getResources(), context.getEnvironment(), new ViewCallbacks(), session, LapTimesTable.Mode.Rich, true);
                    LapTimesTable lapTimesTable = lapView;
                    lapTimesTable.scale = prefs.getFloat("textSizeFactor", 1.0f);
                    lapTimesTable.renderer.setScale(lapTimesTable.scale);
                    lapView.selectPage(lapListCurrentPage);
                    hasCheckedExampleVideos = state.getBoolean("hasCheckedExampleVideos", false);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final KeyValueStore saveState() {
        KeyValueStore bundle = context.newBundle();
        bundle.putString("sessionPath", this.session.sessionData.directory);
        bundle.putString("referenceSessionPath", this.referenceSessionPath);
        bundle.putBoolean("hasCheckedExampleVideos", this.hasCheckedExampleVideos);
        return bundle;
    }

    @Override
    public final void refreshViews() {
        this.lapView.refresh();
        this.ui.updateHeader();
        this.ui.redraw();
    }

    @Override
    public final void handleRequest(KeyValueStore bundle, int resultCode) {
        if (resultCode == 5) {
            long trackIdResult = TrapEditorPresenter.getLibraryId(bundle);
            session.sessionData.setTrackId(trackIdResult);
            session.sessionData.save();
        } else if (resultCode == 6) {
            long trackIdResult = TrackLibraryPresenter.getLibraryId(bundle);
            session.sessionData.setTrackId(trackIdResult);
            session.sessionData.save();
        } else if (resultCode == 7) {
            String sessionPathResult = PlaybackController.getSessionPath(bundle);
            int fragmentSelected = PlaybackController.getFragmentId(bundle);
            long fragmentStartTime = PlaybackController.getStartTimestamp(bundle);
            long fragmentEndTime = PlaybackController.getFinishTimestamp(bundle);
            this.referenceSessionPath = sessionPathResult;
            RecordingSession recSession = this.session;
            File rootDir = context.getSessionComponent().sessionManager.rootDir;
            ReferenceKind kind = ReferenceKind.Lap;
            String referencePath = this.referenceSessionPath;
            // A reference to the session itself is stored with an empty name
            String fileName;
            if (recSession.sessionData.directory.equals(referencePath)) {
                fileName = "";
            } else {
                fileName = new File(referencePath).getName();
            }
            Session3 sessionData = recSession.sessionData;
            List<SessionInfo> references = kind == ReferenceKind.Lap ? sessionData.referenceLaps : null;
            if (references == null) {
                references = null;
            }
            SessionInfo sessionInfo = null;
            if (references != null) {
                int index = references.size() - 1;
                while (true) {
                    if (index >= 0) {
                        SessionInfo referenceInfo = references.get(index);
                        if (fileName.equals(referenceInfo.sessionId) && fragmentSelected == referenceInfo.fragmentId
                                && fragmentStartTime <= referenceInfo.startTime && fragmentEndTime > referenceInfo.startTime) {
                            references.remove(index);
                            sessionData.dirty = true;
                        }
                        index--;
                    } else {
                        sessionInfo = new SessionInfo(fileName, fragmentSelected, fragmentStartTime, fragmentEndTime);
                        references.add(sessionInfo);
                        sessionData.dirty = true;
                        break;
                    }
                }
            }
            int sessionReferenceIndex = Integer.MAX_VALUE;
            if (sessionInfo != null) {
                recSession.addSessionInfo(rootDir, sessionInfo);
                recSession.reload();
                Session3 sessionData2 = recSession.sessionData;
                List<SessionInfo> references2 = kind == ReferenceKind.Lap ? sessionData2.referenceLaps : null;
                if (references2 == null) {
                    references2 = null;
                }
                if (references2 != null) {
                    int indexOfSession = references2.indexOf(sessionInfo);
                    sessionReferenceIndex = indexOfSession >= 0 ? indexOfSession : sessionReferenceIndex;
                }
            }
            recSession.sessionData.save();
            if (sessionReferenceIndex != Integer.MAX_VALUE) {
                Session currentSession = recSession.getSession();
                currentSession.mode = 3;
                currentSession.resultIndex = (-sessionReferenceIndex) - 1;
                currentSession.bestLap = null;
                currentSession.cachedBest = null;
                currentSession.cachedFor = null;
                currentSession.lastLap = null;
                if (currentSession.listener != null) {
                    currentSession.listener.notifyChanged();
                }
            }
        }
    }

    public static KeyValueStore createArgs(AppContext context, String sessionPath) {
        KeyValueStore bundle = context.newBundle();
        bundle.putString("sessionPath", sessionPath);
        return bundle;
    }

    @Override
    public final void onPausing() {
        refreshIfDue(false);
    }

    @Override
    public final void refreshNow() {
        refreshIfDue(true);
    }

    @Override
    public final void onLoadComplete() {
        this.hasData = SessionChecks.isDataAvailable(this.session);
        ConnectionMonitor.ConnectionState.updateSessionUtilization(context.getEventBus(), false, context.getSessionComponent().sessionManager.activeSession);
        ui.updateHeader();
        refreshIfDue(true);
    }

    @Override
    public final void onTrapLineError(TrapLine trapLine, Throwable error) {
        if (error != null) {
            screen.showError(error);
        }
        ui.notifyDataChanged();
    }

    @Override
    public final void onTrapSelected(Trap trap) {
        ui.notifyDataChanged();
    }

    @Override
    public final void onVisible() {
        refreshIfDue(true);
    }

    final void refreshIfDue(boolean force) {
        long now = System.nanoTime();
        if (!force) {
            // Unforced refreshes run only while work is pending and at most every ten seconds
            if (!this.ui.hasPendingWork() || lastRefreshNanos + 10000000000L >= now) {
                return;
            }
        }
        lastRefreshNanos = now;
        this.lapView.refresh();
        this.ui.redraw();
    }

    @Override
    public final void onStateChangedWithView(Presenter presenter, Enum toState) {
        try {
            boolean trackingTime = toState == ((Class<?>) TypeResolver.resolve(268, 7, '\u0000')).getField("aCo").get(null);
            if (trackingTime) {
                this.currentPresenter = presenter;
            }
        } catch (ReflectiveOperationException e) {
            throw rethrow(e);
        }
    }

    @Override
    public final void onEnterState(Enum state) {
        try {
            boolean isReadingState = state == ((Class<?>) TypeResolver.resolve(268, 7, '\u0000')).getField("aCo").get(null);
            if (isReadingState) {
                this.screen.resetPreference(Environment2.create(context, this.screen.getPreferenceCount()));
            }
        } catch (ReflectiveOperationException e) {
            throw rethrow(e);
        }
    }

    @Override
    public final String getSessionPath() {
        return session.sessionData.directory;
    }

    void selectLapListPage(int index) {
        String page = lapView.pageTitles.get(index).toString();
        if (lapListCurrentPage == null || !lapListCurrentPage.equals(page)) {
            lapListCurrentPage = page;
            LapTimesTable lapTimesTable = lapView;
            String currentPage = lapListCurrentPage;
            if (!lapTimesTable.currentPage.toString().equals(currentPage)) {
                lapTimesTable.pendingPage = currentPage;
                lapTimesTable.applyPendingPage();
            }
            Prefs.PrefsEditor edit = prefs.edit();
            edit.putString("lapListCurrentPage", page);
            edit.apply();
        }
    }

    KeyValueStore duplicateSession() {
        File sessionDir = new File(session.sessionData.directory);
        session.stop();
        File copy = SessionFiles.duplicate(context, sessionDir);
        KeyValueStore args = null;
        if (copy != null) {
            args = createArgs(context, copy.getAbsolutePath());
            screen.showMessage(context.getResources().getString(10, 510, ""), true);
        }
        return args;
    }

    // Decodes a string stored XOR-masked in scrambledChars
    private static String unscrambleChars(int length, int offset, char mask) {
        char[] newChars = new char[length];
        for (int i = 0; i < length; i++) {
            newChars[i] = (char) (scrambledChars[offset + i] ^ (i * scrambleKey) ^ mask);
        }
        return new String(newChars);
    }

    @Override
    public final void onStateChanged(Enum e) {
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public interface SessionView {
        boolean hasPendingWork();

        void invalidateCache();

        void notifyDataChanged();

        void onSave(KeyValueStore keyValueStore);

        void putRow(Object obj, Object obj2);

        void redraw();

        void setItem(Object obj);

        void showLap(int i);

        void updateHeader();
    }

    public final class TextSizeAction extends Action2 {
        private final boolean increase;

        public TextSizeAction(boolean increase) {
            super();
            this.increase = increase;
        }

        @Override
        public final boolean isEnabled() {
            if (this.increase) {
                return SessionPresenter.this.lapView.scale < 1.2f;
            }
            return SessionPresenter.this.lapView.scale > 0.7f;
        }

        @Override
        public final void execute(Object data) {
            LapTimesTable lapTimesTable = SessionPresenter.this.lapView;
            float floatValue = SessionPresenter.this.lapView.scale;
            lapTimesTable.scale = (this.increase ? 0.1f : -0.1f) + floatValue;
            lapTimesTable.renderer.setScale(lapTimesTable.scale);
            SessionPresenter.this.ui.invalidateCache();
            PreferenceHost preferenceHost = SessionPresenter.this.screen;
            ResourceProvider resources = SessionPresenter.this.context.getResources();
            int i = Math.round(SessionPresenter.this.lapView.scale * 100.0f);
            preferenceHost.setEnabledFlag(String.format(resources.getString(10, 509, ""), Integer.valueOf(i)), false);
            Prefs.PrefsEditor edit = SessionPresenter.this.prefs.edit();
            edit.putFloat("textSizeFactor", SessionPresenter.this.lapView.scale);
            edit.apply();
        }
    }

    final class ViewCallbacks implements LapTimesTable.Listener {
        @Override
        public final boolean canSelect() {
            return SessionPresenter.this.screen.isLoading() || SessionPresenter.this.hasData;
        }

        @Override
        public final boolean hasInvalidLaps() {
            return SessionPresenter.this.relativeTimes;
        }

        @Override
        public final boolean isInvalidLapsVisible() {
            Boolean visible = (Boolean) SessionPresenter.this.context.settings.values.get("isInvalidLapsVisible");
            return visible == null ? false : visible.booleanValue();
        }

        @Override
        public final String loadPreference(String key) {
            return SessionPresenter.this.prefs.getString(key, null);
        }

        @Override
        public final void savePreference(String key, String value) {
            Prefs.PrefsEditor edit = SessionPresenter.this.prefs.edit();
            edit.putString(key, value);
            edit.apply();
        }

        @Override
        public final void onLapRange(RecordingSession session, Edge start, Edge end) {
            KeyValueStore rangeBundle = AnalysisPresenter.buildLapRangeArgs(SessionPresenter.this.context, SessionPresenter.this.hasData, session, start, end);
            SessionPresenter.this.screen.showSummary(rangeBundle);
        }

        @Override
        public final void onSeriesRange(RecordingSession session, Lap lap, double rangeStart, double rangeEnd, DeviceChannel channel) {
            KeyValueStore bundle = AnalysisPresenter.buildRangeArgs(SessionPresenter.this.context, SessionPresenter.this.hasData, session, lap, rangeStart, rangeEnd, channel);
            SessionPresenter.this.screen.showSummary(bundle);
        }

        @Override
        public final void onLapIndex(RecordingSession session, int lapIndex, double rangeStart, double rangeEnd, DeviceChannel channel) {
            KeyValueStore bundle = AnalysisPresenter.buildRangeArgs(SessionPresenter.this.context, SessionPresenter.this.hasData, session, lapIndex, rangeStart, rangeEnd, channel);
            SessionPresenter.this.screen.showSummary(bundle);
        }

        @Override
        public final void onValueChanged(Lap lap, Object lapNo) {
            SessionPresenter.this.ui.putRow(lapNo, lap);
        }
    }
}
