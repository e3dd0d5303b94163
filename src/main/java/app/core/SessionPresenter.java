package app.core;

import java.io.File;
import java.util.List;
import java.util.Locale;

final public class SessionPresenter extends Presenter implements RecordingSession.SessionCallback, LapState.Listener, TrapLineSelector.TrapLineListener, StateListener {

    private static char[] scrambledChars = {'S', '\u1de9', '\u3b6b', '\u58d7', '\u7659', '\u93d3', '\ub126'};
    private static long scrambleKey = -6948778031646237300L;
    public final AppContext context;
    public final HomeNavigator screen;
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
    private EditorPage currentPresenter;
    private final boolean isDemo;

    public SessionPresenter(AppContext context, HomeNavigator screen, SessionView ui) {
        this.context = context;
        this.screen = screen;
        this.isDemo = false;
        this.ui = ui;
    }

    @Override
    public final HomeNavigator getErrorInfo() {
        return this.screen;
    }

    @Override
    public final AppContext getSessionInfo() {
        return this.context;
    }

    @Override
    public final void resume() {
        context.getNetworkClient().sendScreen(unscrambleChars(7, 0, '\u0000').intern());
        session.callbacks.add(this);
        session.state.listeners.add(this);
        session.selector.listeners.add(this);
        refreshIfDue(true);
        if (!hasCheckedExampleVideos) {
            hasCheckedExampleVideos = true;
            // True when a video of the session is not found in the example video list
            boolean missingVideo = false;
            if (session.session.readOnly) {
                List<FileStore> exampleVideos = context.listStorageDirs();
                search:
                for (TrackSession source : session.getTracks(true, true, true, true)) {
                    for (ProgramItem video : source.session.videos) {
                        if (AbstractThumbnailCache.findFile(exampleVideos, video.filename) == null) {
                            missingVideo = true;
                            break search;
                        }
                    }
                }
            }
            if (missingVideo) {
                screen.askChoice(context.getPrefs().getString(10, 625, ""), context.getPrefs().getString(10, 626, ""), new HomeNavigator.Callback() {
                    @Override
                    public final void run2() {
                        screen.applyPreference(VideoSessionPresenter.createArgs(context, hasData, session.session.directory, true));
                    }
                });
            }
        }
    }

    @Override
    public final void pause() {
        session.callbacks.remove(this);
        session.state.listeners.remove(this);
        session.selector.listeners.remove(this);
        if (!paused) {
            session.save();
        }
        if (context.getCoreObject() != null) {
            Object timeSource = context.getCoreObject();
            long latestTimestamp = session.getLatestTimestamp();
            try {
                ((Class<?>) ClassLoaderHelper.loadClass(186, 3, '\u918e')).getMethod("\u02ce\u02ce", long.class)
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
                session = context.getFileHelper().helper.openSession(sessionPath);
                if (session != null) {
                    hasData = SessionChecks.isDataAvailable(session);
                    hasLaps = session.getRecordsForFile(null).size() > 0;
                    SessionManager sessionManager = context.getFileHelper().helper;
                    Session3 sessionData = session.session;
                    inStorage = sessionData.readOnly || PathUtils.isWithin(new File(sessionData.directory), sessionManager.rootDir);
                    referenceSessionPath = state.getString("referenceSessionPath");
                    prefs = context.createNamedStore("uiprefs_session");
                    relativeTimes = prefs.getBoolean("isRelativeTimes", false);
                    lapListCurrentPage = prefs.getString("lapListCurrentPage", null);
                    lapView = new LapTimesTable(context, context.getPrefs(), context.getLocaleFormatter(), new ViewCallbacks(), session, LapTimesTable.Mode.Rich, true);
                    LapTimesTable lapTimesTable = lapView;
                    lapTimesTable.scale = prefs.getFloat("textSizeFactor", 1.0f);
                    lapTimesTable.renderer.applyTextScale(lapTimesTable.scale);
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
        KeyValueStore bundle = context.createEmptyBundleHolder();
        bundle.putString("sessionPath", this.session.session.directory);
        bundle.putString("referenceSessionPath", this.referenceSessionPath);
        bundle.putBoolean("hasCheckedExampleVideos", this.hasCheckedExampleVideos);
        return bundle;
    }

    @Override
    public final void refresh() {
        this.lapView.refresh();
        this.ui.updateHeader();
        this.ui.redraw();
    }

    @Override
    public final void handleResult(KeyValueStore bundle, int resultCode) {
        if (resultCode == 5) {
            long trackIdResult = TrapEditorPresenter.getLibraryId(bundle);
            session.session.setTrackId(trackIdResult);
            session.session.save();
        } else if (resultCode == 6) {
            long trackIdResult = TrackTabsPresenter.readLibraryId(bundle);
            session.session.setTrackId(trackIdResult);
            session.session.save();
        } else if (resultCode == 7) {
            String sessionPathResult = PlaybackController.getSessionPath(bundle);
            int fragmentSelected = PlaybackController.getFragmentId(bundle);
            long fragmentStartTime = PlaybackController.getStartTimestamp(bundle);
            long fragmentEndTime = PlaybackController.getFinishTimestamp(bundle);
            this.referenceSessionPath = sessionPathResult;
            RecordingSession recSession = this.session;
            File rootDir = context.getFileHelper().helper.rootDir;
            ReferenceKind kind = ReferenceKind.Lap;
            String referencePath = this.referenceSessionPath;
            // A reference to the session itself is stored with an empty name
            String fileName;
            if (recSession.session.directory.equals(referencePath)) {
                fileName = "";
            } else {
                fileName = new File(referencePath).getName();
            }
            Session3 sessionData = recSession.session;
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
                recSession.prepareSession(rootDir, sessionInfo);
                recSession.load();
                Session3 sessionData2 = recSession.session;
                List<SessionInfo> references2 = kind == ReferenceKind.Lap ? sessionData2.referenceLaps : null;
                if (references2 == null) {
                    references2 = null;
                }
                if (references2 != null) {
                    int indexOfSession = references2.indexOf(sessionInfo);
                    sessionReferenceIndex = indexOfSession >= 0 ? indexOfSession : sessionReferenceIndex;
                }
            }
            recSession.session.save();
            if (sessionReferenceIndex != Integer.MAX_VALUE) {
                Session currentSession = recSession.getLocation();
                currentSession.mode = 3;
                currentSession.lapIndex = (-sessionReferenceIndex) - 1;
                currentSession.bestLap = null;
                currentSession.cachedBest = null;
                currentSession.cachedFor = null;
                currentSession.lastLap = null;
                if (currentSession.listener != null) {
                    currentSession.listener.onChanged();
                }
            }
        }
    }

    public static KeyValueStore createArgs(AppContext context, String sessionPath) {
        KeyValueStore bundle = context.createEmptyBundleHolder();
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
        ConnectionMonitor.ConnectionState.updateSessionUtilization(context.getNetworkClient(), false, context.getFileHelper().helper.activeSession);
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
    public final void onChanged() {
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
    public final void onStateChangedWithView(EditorPage presenter, Enum toState) {
        try {
            boolean trackingTime = toState == ((Class<?>) ClassLoaderHelper.loadClass(268, 7, '\u0000')).getField("aCo").get(null);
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
            boolean isReadingState = state == ((Class<?>) ClassLoaderHelper.loadClass(268, 7, '\u0000')).getField("aCo").get(null);
            if (isReadingState) {
                this.screen.resetPreference(Environment2.create(context, this.screen.getPreferenceCount()));
            }
        } catch (ReflectiveOperationException e) {
            throw rethrow(e);
        }
    }

    @Override
    public final String getTitle() {
        return session.session.directory;
    }

    void selectLapListPage(int index) {
        String page = lapView.pages.get(index).toString();
        if (lapListCurrentPage == null || !lapListCurrentPage.equals(page)) {
            lapListCurrentPage = page;
            LapTimesTable lapTimesTable = lapView;
            String currentPage = lapListCurrentPage;
            if (!lapTimesTable.currentPage.toString().equals(currentPage)) {
                lapTimesTable.selectedPageName = currentPage;
                lapTimesTable.updateCurrentPage();
            }
            Prefs.PrefsEditor edit = prefs.edit();
            edit.putString("lapListCurrentPage", page);
            edit.apply();
        }
    }

    KeyValueStore duplicateSession() {
        File sessionDir = new File(session.session.directory);
        session.save();
        File copy = SessionStore.duplicateSession(context, sessionDir);
        KeyValueStore args = null;
        if (copy != null) {
            args = createArgs(context, copy.getAbsolutePath());
            screen.setEnabledFlag(context.getPrefs().getString(10, 510, ""), true);
        }
        return args;
    }

    // Accessors of the nested actions and fields, under the names they call them by.
    static RecordingSession getSession(SessionPresenter p) { return p.session; }
    static AppContext getContext(SessionPresenter p) { return p.context; }
    static HomeNavigator getNavigator(SessionPresenter p) { return p.screen; }
    static SessionView getView(SessionPresenter p) { return p.ui; }
    static LapTimesTable getLapTable(SessionPresenter p) { return p.lapView; }
    static Prefs getPrefs(SessionPresenter p) { return p.prefs; }
    static boolean isRelativeTimes(SessionPresenter p) { return p.relativeTimes; }
    static void setRelativeTimes(SessionPresenter p, boolean relativeTimes) { p.relativeTimes = relativeTimes; }
    static boolean hasData(SessionPresenter p) { return p.hasData; }
    static boolean isInStorage(SessionPresenter p) { return p.inStorage; }
    static boolean hasLaps(SessionPresenter p) { return p.hasLaps; }
    static boolean hasReferenceSession(SessionPresenter p) { return p.referenceSessionPath != null; }
    static String getReferenceSessionPath(SessionPresenter p) { return p.referenceSessionPath; }
    static KeyValueStore duplicateSession(SessionPresenter p) { return p.duplicateSession(); }
    static EditorPage getCurrentPresenter(SessionPresenter p) { return p.currentPresenter; }
    static boolean hasHost(SessionPresenter p) { return p.context.getCoreObject() != null; }
    static void refreshView(SessionPresenter p) { p.refreshIfDue(true); }
    static void selectLapPage(SessionPresenter p, int index) { p.selectLapListPage(index); }

    // Marks the session closed, so that leaving the screen does not save it again.
    static void closeSession(SessionPresenter p) { p.paused = true; }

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
            lapTimesTable.renderer.applyTextScale(lapTimesTable.scale);
            SessionPresenter.this.ui.invalidateCache();
            HomeNavigator preferenceHost = SessionPresenter.this.screen;
            FormatSettings2 resources = SessionPresenter.this.context.getPrefs();
            int i = Math.round(SessionPresenter.this.lapView.scale * 100.0f);
            preferenceHost.setEnabledFlag(String.format(resources.getString(10, 509, ""), Integer.valueOf(i)), false);
            Prefs.PrefsEditor edit = SessionPresenter.this.prefs.edit();
            edit.putFloat("textSizeFactor", SessionPresenter.this.lapView.scale);
            edit.apply();
        }
    }

    final class ViewCallbacks implements LapTimesTable.Listener {
        @Override
        public final boolean isShowAll() {
            return SessionPresenter.this.screen.isLoading() || SessionPresenter.this.hasData;
        }

        @Override
        public final boolean isDeltaMode() {
            return SessionPresenter.this.relativeTimes;
        }

        @Override
        public final boolean isShowPending() {
            Boolean visible = (Boolean) SessionPresenter.this.context.settings.values.get("isInvalidLapsVisible");
            return visible == null ? false : visible.booleanValue();
        }

        @Override
        public final String getSetting(String key) {
            return SessionPresenter.this.prefs.getString(key, null);
        }

        @Override
        public final void putString(String key, String value) {
            Prefs.PrefsEditor edit = SessionPresenter.this.prefs.edit();
            edit.putString(key, value);
            edit.apply();
        }

        @Override
        public final void onRangeChanged(RecordingSession session, Edge start, Edge end) {
            SessionPresenter.this.screen.showSummary(AnalysisPresenter.buildLapRangeArgs(SessionPresenter.this.context, SessionPresenter.this.hasData, session, start, end));
        }

        @Override
        public final void onPointChanged(RecordingSession session, Lap lap, double rangeStart, double rangeEnd, DeviceChannel channel) {
            SessionPresenter.this.screen.showSummary(AnalysisPresenter.buildRangeArgs(SessionPresenter.this.context, SessionPresenter.this.hasData, session, lap, rangeStart, rangeEnd, channel));
        }

        @Override
        public final void onChannelChanged(RecordingSession session, int lapIndex, double rangeStart, double rangeEnd, DeviceChannel channel) {
            SessionPresenter.this.screen.showSummary(AnalysisPresenter.buildRangeArgs(SessionPresenter.this.context, SessionPresenter.this.hasData, session, lapIndex, rangeStart, rangeEnd, channel));
        }

        @Override
        public final void onPointSelected(Lap lap, Object lapNo) {
            SessionPresenter.this.ui.putRow(lapNo, lap);
        }
    }

    public static final class RouteCircleAction extends BaseInfoSource {
        private SessionPresenter page;

        public RouteCircleAction(SessionPresenter sessionpresenter) {
            this.page = sessionpresenter;
        }

        @Override
        public final String getDescription() {
            // NaN marks a missing value and is skipped. When both values exist they are joined by a
            // newline, so an empty string means neither was available.
            double speed = SessionPresenter.getSession(this.page).getAverageSpeed();
            double dur = SessionPresenter.getSession(this.page).getDistance();
            String res = "";
            if (!Double.isNaN(speed))
                res = (new StringBuilder()).append(res).append(SessionPresenter.getContext(this.page).getLocaleFormatter().formatValueWithPrecision(speed, 2, 0, true)).toString();
            if (!Double.isNaN(dur))
            {
                if (!res.isEmpty())
                    res = (new StringBuilder()).append(res).append("\n").toString();
                res = (new StringBuilder()).append(res).append(SessionPresenter.getContext(this.page).getLocaleFormatter().formatDurationFull(dur)).toString();
            }
            return res;
        }

        @Override
        public final String getHint() {
            return SessionPresenter.getContext(this.page).getPrefs().getString(10, 0x1f8, "");
        }

        @Override
        public final void execute(Object row) {
            SessionPresenter.getNavigator(this.page).showSummary(AnalysisPresenter.create(SessionPresenter.getContext(this.page), SessionPresenter.hasData(this.page), SessionPresenter.getSession(this.page), Integer.MAX_VALUE, Double.NaN, Double.NaN, null));
        }
    }

    public static final class VideosCircleAction extends BaseInfoSource {
        private SessionPresenter page;

        public VideosCircleAction(SessionPresenter sessionpresenter) {
            this.page = sessionpresenter;
        }

        @Override
        public final String getDescription() {
            int count = SessionPresenter.getSession(page).countComplete();
            String res;
            // Gives "<count> <plural word>\n<size>", for example 3 items give "3 " plus the plural
            // word, a newline and the formatted byte sum. Locale.US keeps the digits ASCII.
            if (count > 0)
                res = (new StringBuilder()).append((new StringBuilder()).append((new StringBuilder()).append(String.format(Locale.US, "%d %s\n", new Object[]
                                {
                                    Integer.valueOf(count), SessionPresenter.getContext(page).getLocaleFormatter().formatLabel(40, count)
                                }
                        )).append(SessionPresenter.getContext(page).getLocaleFormatter().formatSize(SessionPresenter.getSession(page).sumCompleteBytes())).toString()).toString()).toString();
            else
                res = SessionPresenter.getContext(page).getPrefs().getString(10, 0x1f9, "");
            return res;
        }

        @Override
        public final String getHint() {
            String res;
            // Without complete items there is no hint, and the description shows the fallback string
            // instead.
            if (SessionPresenter.getSession(page).countComplete() > 0)
                res = SessionPresenter.getContext(page).getPrefs().getString(10, 0x1fa, "");
            else
                res = null;
            return res;
        }

        @Override
        public final boolean isVisible() {
               // Visible while the navigator is busy, or when the session has both laps and data.
               return SessionPresenter.getNavigator(page).isBusy() || (SessionPresenter.hasLaps(page) && SessionPresenter.hasData(page));
        }


        @Override
        public final void execute(Object row) {
            SessionPresenter.getNavigator(page).applyPreference(VideoSessionPresenter.createArgs(SessionPresenter.getContext(page), SessionPresenter.hasData(page), SessionPresenter.getSession(page).session.directory, false));
        }

    }

    public static final class ShowRelativeAction extends CheckableItem2 {
        private SessionPresenter page;

        public ShowRelativeAction(SessionPresenter sessionpresenter) {
            this.page = sessionpresenter;
        }


        /**
         * Toggling happens in setChecked, so executing does nothing.
         */
        @Override
        public final void execute(Object action) {
        }

        @Override
        public final void setChecked(boolean isChecked) {
            SessionPresenter.setRelativeTimes(page, isChecked);
            // The stored value is read back through the getter, so the preference always matches what
            // isChecked reports.
            Prefs.PrefsEditor editor = SessionPresenter.getPrefs(page).edit();
            editor.putBoolean("isRelativeTimes", SessionPresenter.isRelativeTimes(page));
            editor.apply();
            SessionPresenter.refreshView(page);
        }

        @Override
        public final boolean isChecked() {
            return SessionPresenter.isRelativeTimes(page);
        }

        @Override
        public final boolean isEnabled() {
            // The lap table result is not used, and the item is always enabled.
            SessionPresenter.getLapTable(page);
            return true;
        }

        @Override
        public final boolean isCheckable() {
            return true;
        }
    }

    public static final class DeleteAction extends CheckableItem2 {
        final SessionPresenter page;

        public DeleteAction(SessionPresenter sessionpresenter) {
            this.page = sessionpresenter;
        }


        @Override
        public final boolean isVisible() {
            // Shown only for a session in storage, with no task running and the navigator ready.
            return SessionPresenter.isInStorage(page) && SessionPresenter.getSession(page).current == null && SessionPresenter.getNavigator(page).isReady();
        }

        @Override
        public final void execute(Object action) {
            // Writable sessions ask before deleting. Read-only sessions instead offer to clear
            // generalShowExample and leave.
            boolean complete = !SessionPresenter.getSession(page).session.readOnly;
            if (complete) {
                SessionPresenter.getNavigator(page).askChoice(SessionPresenter.getContext(page).getPrefs().getString(10, 0x201, ""),
                      SessionPresenter.getContext(page).getPrefs().getString(10, 0x202, ""), new HomeNavigator.Callback() {
                    @Override
                    public final void run2() {
                        // The session is closed before its folder is deleted.
                        SessionPresenter.closeSession(page);
                        SessionManager cache = SessionPresenter.getContext(page).getFileHelper().helper;
                        File file = new File(SessionPresenter.getSession(page).session.directory);
                        // drop the cached entry of the session folder before it is deleted
                        if (PathUtils.isWithin(file, cache.rootDir) && file.isDirectory()) {
                            // Cache keys are absolute paths with a trailing separator, so the key is
                            // built the same way.
                            String path = new StringBuilder().append(file.getAbsolutePath()).append(File.separator).toString();
                            SessionManager.CacheEntry entry = cache.entryByPath.get(path);
                            if (entry != null) {
                                // The entry is removed from both the list and the map so the two stay
                                // consistent.
                                cache.entries.remove(entry);
                                cache.entryByPath.remove(path);
                            }
                        }
                        SessionPresenter.getContext(page).getFileHelper().helper
                                .deleteSession(SessionPresenter.getSession(page));
                        // The page is left only after the delete, because it no longer has a session
                        // to show.
                        SessionPresenter.getNavigator(page).close();
                    }
                });
            } else {
                SessionPresenter.getNavigator(page).askChoice(SessionPresenter.getContext(page).getPrefs().getString(10, 0x5df, ""),
                      SessionPresenter.getContext(page).getPrefs().getString(10, 0x5e0, ""), new HomeNavigator.Callback() {
                    @Override
                    public final void run2() {
                        SessionPresenter.getContext(page).settings.setBoolean("generalShowExample", false);
                        SessionPresenter.getNavigator(page).close();
                    }
                });
            }
        }
    }

    public static final class RemoveReferenceAction extends CheckableItem2 {
        private SessionPresenter page;
        private Lap item;

        public RemoveReferenceAction(SessionPresenter sessionpresenter, Lap lap) {
            this.page = sessionpresenter;
            this.item = lap;
        }


        @Override
        public final void execute(Object action) {
            Lap l = item;
            // Only laps with a negative order can be removed here, the same rule isVisible uses.
            boolean deletableReference = l.order < 0;
            if (deletableReference) {
                // In mode 3, if this lap is the one returned by getNextLap(null), the series switches
                // to always-on mode before the lap is removed.
                if ((SessionPresenter.getSession(page).state.series.mode == 3) && (SessionPresenter.getSession(page).state.series.getNextLap((Lap) null) == item))
                    SessionPresenter.getSession(page).state.series.setAlwaysOnMode();
                SessionPresenter.getSession(page).session.removeReference(ReferenceKind.Lap, ((item.owner != null) ? item.owner.session.index : Integer.MAX_VALUE),
                            ((item.owner != null) ? item.owner.session.getStartTime(item.start.offsetX) : Long.MAX_VALUE), ((item.owner != null) ? item.owner.session.getStartTime(item.getEndValue(20)) : Long.MAX_VALUE));
                // The session is refreshed before saving, so the saved data reflects the removal.
                SessionPresenter.getSession(page).load();
                SessionPresenter.getSession(page).session.save();
            }
        }

        @Override
        public final boolean isVisible() {
            return item.order < 0;
        }
    }

    public static final class SaveAction extends CheckableItem2 {
        private SessionPresenter page;

        public SaveAction(SessionPresenter sessionpresenter) {
            this.page = sessionpresenter;
        }


        @Override
        public final boolean isVisible() {
            // This is the opposite in-storage condition from the in-storage-only actions.
            return (!SessionPresenter.isInStorage(page)) && (SessionPresenter.getSession(page).current == null) && SessionPresenter.getNavigator(page).isReady();
        }

        @Override
        public final void execute(Object action) {
            // Saves only when the session was duplicated. Otherwise nothing happens.
            KeyValueStore b = SessionPresenter.duplicateSession(page);
            if (b != null)
                SessionPresenter.getView(page).onSave(b);
        }
    }

    public static final class ShareAction extends CheckableItem2 {
        private SessionPresenter page;

        public ShareAction(SessionPresenter sessionpresenter) {
            this.page = sessionpresenter;
        }


        @Override
        public final boolean isVisible() {
            // Visible in either mode. isEnabled also blocks read-only sessions.
            return (SessionPresenter.getSession(page).current == null) && SessionPresenter.getNavigator(page).isReady();
        }

        @Override
        public final void execute(Object action) {
            String from = SessionPresenter.getSession(page).session.directory;
            KeyValueStore args = SessionPresenter.getContext(page).createEmptyBundleHolder();
            // The receiver finds the session under the key "sessionPath".
            args.putString("sessionPath", from);
            SessionPresenter.getNavigator(page).showInfo(args);
        }

        @Override
        public final boolean isEnabled() {
            return !SessionPresenter.getSession(page).session.readOnly;
        }
    }

    public static final class ExportSessionAction extends CheckableItem2 {
        private SessionPresenter page;

        public ExportSessionAction(SessionPresenter sessionpresenter) {
            this.page = sessionpresenter;
        }


        @Override
        public final boolean isVisible() {
            return SessionPresenter.isInStorage(page) && SessionPresenter.getSession(page).current == null && SessionPresenter.getNavigator(page).isReady();
        }

        @Override
        public final boolean isEnabled() {
            return !SessionPresenter.getSession(page).session.readOnly;
        }

        @Override
        public final void execute(Object action) {
            // Integer.MAX_VALUE is passed for all three numeric arguments. The per-lap action passes a
            // recording index and lap order instead.
            SessionPresenter.getNavigator(page).addPreference(ValueIf.create(SessionPresenter.getContext(page), SessionPresenter.getSession(page).session.directory, ValueIf.ScopeMode.Session, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE));
        }
    }

    public static final class MarkValidityAction extends CheckableItem2 {
        private SessionPresenter page;
        private Lap item;
        private boolean selected;

        public MarkValidityAction(SessionPresenter sessionpresenter, Lap lap, boolean selected) {
            this.page = sessionpresenter;
            this.item = lap;
            this.selected = selected;
        }


        @Override
        public final void execute(Object action) {
            // Laps that use splits are never changed.
            if (!item.usesSplits) {
                if (selected)
                    SessionPresenter.getSession(page).state.series.addRef(item);
                else
                    SessionPresenter.getSession(page).state.series.removeRef(item);
                // The owning recording is saved after every add or remove.
                item.owner.session.save();
            }
        }

        @Override
        public final boolean isVisible() {
            boolean visible;
            // The two instances are mutually exclusive. selected=true is shown for laps that are not
            // pending, and selected=false for pending ones. Both require order >= 0.
            if (selected)
                visible = (!item.pending) && (!item.usesSplits) && (item.order >= 0);
            else
                visible = item.pending && (!item.usesSplits) && (item.order >= 0);
            return visible;
        }
    }

    public static final class ResumeAction extends CheckableItem2 {
        final SessionPresenter page;

        public ResumeAction(SessionPresenter sessionpresenter) {
            this.page = sessionpresenter;
        }


        @Override
        public final boolean isEnabled() {
            // Disabled only when a host exists and the reflective call on it returns true. Without a
            // host the item is always enabled.
            try {
                if (SessionPresenter.hasHost(page)) {
                    Object host = SessionPresenter.getContext(page).getCoreObject();
                    boolean result;
                    // reflective call; a failed invocation rethrows its cause
                    try {
                        result = (Boolean) ((Class) ClassLoaderHelper.loadClass(186, 3, '\u918e')).getMethod("\u0640\u1d63", null)
                                .invoke(host, null);
                    } catch (Throwable e) {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }
                    if (result) {
                        return false;
                    }
                }
                return true;
            } catch (Throwable t) {
                // The generic cast lets a checked Throwable pass through unchanged without being
                // declared or wrapped.
                throw rethrow(t);
            }
        }

        @Override
        public final boolean isVisible() {
            // A writable session is also required, on top of the usual in-storage conditions.
            return SessionPresenter.isInStorage(page) && SessionPresenter.getSession(page).current == null && SessionPresenter.getNavigator(page).isReady() && !SessionPresenter.getSession(page).session.readOnly;
        }

        @Override
        public final void execute(Object action) {
            SessionPresenter.getNavigator(page).askChoice(SessionPresenter.getContext(page).getPrefs().getString(10, 0x203, ""),
                          SessionPresenter.getContext(page).getPrefs().getString(10, 0x204, ""), new HomeNavigator.Callback() {
                @Override
                public final void run2() {
                    try {
                        // The reflective call runs only when a current presenter exists. If there
                        // is none, confirming does nothing.
                        if (SessionPresenter.getCurrentPresenter(page) != null) {
                            EditorPage job = SessionPresenter.getCurrentPresenter(page);
                            try {
                                ((Class) ClassLoaderHelper.loadClass(209, 4, '\u1ff7')).getMethod("\u1da8", null).invoke(job, null);
                            } catch (Throwable e) {
                                Throwable cause = e.getCause();
                                if (cause != null) {
                                    throw cause;
                                }
                                throw e;
                            }
                        }
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                }

                // Same unchecked rethrow as the outer helper. It is needed here because this anonymous
                // class cannot call that private static method unqualified.
                private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                    throw (T) thrown;
                }
            });
        }

        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    public static final class SelectBestAction extends CheckableItem2 {
        private SessionPresenter page;

        public SelectBestAction(SessionPresenter sessionpresenter) {
            this.page = sessionpresenter;
        }


        @Override
        public final void execute(Object action) {
            SessionPresenter.getSession(page).state.series.setAlwaysOnMode();
        }

        @Override
        public final boolean isVisible() {
            // Hidden while the series mode is already 1.
            return SessionPresenter.getSession(page).state.series.mode != 1;
        }
    }

    public static final class SelectComparisonAction extends CheckableItem2 {
        private SessionPresenter page;
        private Lap item;

        public SelectComparisonAction(SessionPresenter sessionpresenter, Lap lap) {
            this.page = sessionpresenter;
            this.item = lap;
        }


        @Override
        public final void execute(Object action) {
            // The best lap switches to only-best mode. Any other lap uses its order as the argument to
            // first-few mode.
            if (SessionPresenter.getSession(page).state.series.computeBestLap() == item)
                SessionPresenter.getSession(page).state.series.setOnlyBestMode();
            else
                SessionPresenter.getSession(page).state.series.setFirstFewMode(item.order);
        }

        @Override
        public final boolean isVisible() {
            // Always visible in mode 1. In modes 2 and 3 it is hidden for the lap returned by
            // getNextLap(null). Mode 3 also hides pending laps.
            return SessionPresenter.getSession(page).state.series.mode == 1 || ((SessionPresenter.getSession(page).state.series.mode == 3) && (!item.pending) && (item != SessionPresenter.getSession(page).state.series.getNextLap((Lap) null))) || ((SessionPresenter.getSession(page).state.series.mode == 2) && (item != SessionPresenter.getSession(page).state.series.getNextLap((Lap) null)));
        }
    }

    public static final class OverflowAction extends CheckableItem2 {
        private SessionPresenter page;

        public OverflowAction(SessionPresenter sessionpresenter) {
            this.page = sessionpresenter;
        }


        @Override
        public final void execute(Object item) {
                // Passes the chosen item straight to the view.
                SessionPresenter.getView(page).setItem(item);
        }
    }

    public static final class ExportLapAction extends CheckableItem2 {
        private SessionPresenter page;
        private Lap item;

        public ExportLapAction(SessionPresenter sessionpresenter, Lap lap) {
            this.page = sessionpresenter;
            this.item = lap;
        }


        @Override
        public final void execute(Object action) {
            // Start and end are both item.order, so only this single lap is opened.
            KeyValueStore page2 = ValueIf.create(SessionPresenter.getContext(page), item.owner.state.session.directory, ValueIf.ScopeMode.Laps, item.owner.session.index,
                        item.order, item.order);
            SessionPresenter.getNavigator(page).addPreference(page2);
        }

        @Override
        public final boolean isEnabled() {
            return !SessionPresenter.getSession(page).session.readOnly;
        }

        @Override
        public final boolean isVisible() {
            // Same lap rule as the add and remove actions: no splits and a non-negative order.
            return (!item.usesSplits) && (item.order >= 0);
        }
    }

    public static final class TrackCircleAction extends BaseInfoSource {
        private SessionPresenter page;

        public TrackCircleAction(SessionPresenter sessionpresenter) {
            this.page = sessionpresenter;
        }

        @Override
        public final String getDescription() {
            String res;
            // The track, when present, decides the label, the hint and what execute opens. A null hint
            // means the row shows no hint.
            if (SessionPresenter.getSession(page).selector.trapLine != null)
                res = SessionPresenter.getSession(page).selector.trapLine.mName;
            else
                res = SessionPresenter.getContext(page).getPrefs().getString(10, 0x1f5, "");
            return res;
        }

        @Override
        public final String getHint() {
            String res;
            if (SessionPresenter.getSession(page).selector.trapLine != null)
                res = SessionPresenter.getContext(page).getPrefs().getString(10, 0x1f6, "");
            else
                res = null;
            return res;
        }

        @Override
        public final void execute(Object row) {
            // With a track, its editor is opened.
            if (SessionPresenter.getSession(page).selector.trapLine != null)
            {
                SessionPresenter.getNavigator(page).validatePreference(TrapEditorPresenter.buildArgs(SessionPresenter.getContext(page), SessionPresenter.getSession(page).selector.selection, SessionPresenter.getSession(page).
                        session.directory, true, false));
            } else
            {
                // Without a track, an export selection is built from track session values 7 and 8.
                // NaN is used when there is no track session.
                TrackSession first = SessionPresenter.getSession(page).getLastTrack();
                double from = first == null ? Double.NaN : first.stats.values.getDouble(7);
                TrackSession second = SessionPresenter.getSession(page).getLastTrack();
                KeyValueStore args = TrackTabsPresenter.createSelectionBundle(SessionPresenter.getContext(page), SessionPresenter.getSession(page).session.directory,
                            from,
                            second == null ? Double.NaN : second.stats.values.getDouble(8));
                // The request code 5 lets the result be matched to this request.
                SessionPresenter.getNavigator(page).startPreferenceForResult(args, 5);
            }
        }
    }

    public static final class LapsCircleAction extends BaseInfoSource {
        private SessionPresenter page;

        public LapsCircleAction(SessionPresenter sessionpresenter) {
            this.page = sessionpresenter;
        }


        @Override
        public final String getLabel() {
            return Integer.toString(SessionPresenter.getSession(page).state.series.countFinished());
        }

        @Override
        public final String getHint() {
            return SessionPresenter.getContext(page).getPrefs().getString(10, 0x1f7, "");
        }

        @Override
        public final boolean isVisible() {
            return SessionPresenter.getSession(page).selector.trapLine != null;
        }

        @Override
        public final boolean isEnabled() {
            // Enabled only with at least one lap, since execute reads laps.get(0).
            return SessionPresenter.getSession(page).state.lapHolder.laps.size() > 0;
        }

        @Override
        public final void execute(Object row) {
            SessionView sessionview = SessionPresenter.getView(page);
            LapTimesTable table = SessionPresenter.getLapTable(page);
            Lap lap = SessionPresenter.getSession(page).state.lapHolder.laps.get(0);
            // Table positions include the fixed rows. For example, index 2 with 1 fixed row gives
            // position 3.
            sessionview.showLap(table.rows.indexOf(lap) + table.fixedRowCount);
        }
    }
}
