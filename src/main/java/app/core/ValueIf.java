package app.core;

import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;

/**
 * Presenter of the export settings screen (ExportConfigActivity): the format, the scope of the
 * session that is exported (whole session, one fragment, a range of laps, start and end times),
 * the CSV/VBO rate and the video options. Start adds the export to the queue and opens the queue
 * screen (ExportQueueActivity); the overlay button opens the overlay editor (EditOverlayActivity).
 * The session's fragments and laps are read only when its details are shown.
 */
public final class ValueIf extends Presenter implements RecordingSession.SessionCallback {

    /** The part of the session exported. NONE when the session holds no data. */
    public enum ScopeMode {
        NONE,
        Session,
        Fragment,
        Laps
    }

    /** The setting that changed; the screen rebinds every control but that one. */
    public enum Field {
        Format,
        Scope,
        ScopeFragment,
        ScopeStartLap,
        ScopeEndLap,
        VideoChannel,
        VideoHwAcceleration
    }

    /** The screen: shows the state again, or binds the controls after a setting changed. */
    public interface Listener {
        void updateVisibility();

        void bindSpinners(Field changed, boolean load);
    }

    private final AppContext context;
    private final HomeNavigator navigator;
    private final Listener view;
    private final boolean hardwareEncoder;
    private final boolean nativeEncoder;
    /** Picture-in-picture needs the hardware (MediaCodec) encoder. */
    public final boolean pipAvailable;
    public final Prefs settings;
    public final ListSetting<SessionType> sessionTypeSetting;
    public final ListSetting<ScopeMode> scopeSetting;
    public final ListSetting<Integer> scopeFragmentSetting;
    public final ListSetting<Integer> scopeStartLapSetting;
    public final ListSetting<Integer> scopeEndLapSetting;
    /** Whether the session's details (fragments, laps, times, video) are shown. */
    public boolean sessionLoaded;
    /** While the session's data is still being loaded. */
    public boolean busy;
    /** The number of fragments of the session. */
    public int lapCount;
    private String sessionPath;
    private RecordingSession session;
    private TrackSession fragment;
    private int fragmentIndex = Integer.MAX_VALUE;
    private long baseTimestamp = Long.MAX_VALUE;
    private long startTimestamp = Long.MAX_VALUE;
    private long endTimestamp = Long.MAX_VALUE;

    public ValueIf(AppContext context, HomeNavigator navigator, Listener view, boolean hardwareEncoder,
                   boolean nativeEncoder) {
        this.context = context;
        this.navigator = navigator;
        this.view = view;
        this.hardwareEncoder = hardwareEncoder;
        this.nativeEncoder = nativeEncoder;
        this.pipAvailable = hardwareEncoder;
        this.settings = context.createNamedStore("uiprefs_export");
        this.sessionTypeSetting = new FormatSetting(this.settings, "exportSessionType");
        this.scopeSetting = new ScopeSetting();
        this.scopeFragmentSetting = new FragmentSetting();
        this.scopeStartLapSetting = new StartLapSetting();
        this.scopeEndLapSetting = new EndLapSetting();
    }

    /**
     * The arguments of the export screen for a session: the whole session (ScopeMode.Session) or
     * the laps firstLapOrder to lastLapOrder of fragment fragmentIndex (ScopeMode.Laps);
     * Integer.MAX_VALUE leaves a number out.
     */
    public static KeyValueStore create(AppContext context, String sessionPath, ScopeMode scope,
                                       int fragmentIndex, int firstLapOrder, int lastLapOrder) {
        KeyValueStore args = context.createEmptyBundleHolder();
        args.putString("sessionPath", sessionPath);
        args.putString("scope", scope.toString());
        if (fragmentIndex != Integer.MAX_VALUE) {
            args.putInt("fragmentIndex", fragmentIndex);
        }
        if (firstLapOrder != Integer.MAX_VALUE) {
            args.putInt("startLap", firstLapOrder);
        }
        if (lastLapOrder != Integer.MAX_VALUE) {
            args.putInt("endLap", lastLapOrder);
        }
        return args;
    }

    @Override
    public final AppContext getSessionInfo() {
        return context;
    }

    @Override
    public final HomeNavigator getErrorInfo() {
        return navigator;
    }

    @Override
    public final boolean restoreState(KeyValueStore args, KeyValueStore saved) {
        KeyValueStore state = saved != null ? saved : args;
        if (state == null) {
            return false;
        }
        sessionPath = state.getString("sessionPath");
        session = context.getFileHelper().helper.openSession(sessionPath);
        if (session == null) {
            return false;
        }
        session.callbacks.add(this);
        scopeSetting.selected = ConfigReader.readEnum(ScopeMode.class, state.getString("scope"), ScopeMode.Session);
        scopeFragmentSetting.selected = state.getInt("fragmentIndex", Integer.MAX_VALUE);
        scopeStartLapSetting.selected = state.getInt("startLap", Integer.MAX_VALUE);
        scopeEndLapSetting.selected = state.getInt("endLap", Integer.MAX_VALUE);
        // The options were loaded before the session was open
        refreshOptions();
        applyScope();
        if (saved != null) {
            sessionLoaded = state.getBoolean("sessionLoaded", false);
            if (state.containsKey("startTimestamp")) {
                startTimestamp = state.getLong("startTimestamp");
            }
            if (state.containsKey("endTimestamp")) {
                endTimestamp = state.getLong("endTimestamp");
            }
        }
        return true;
    }

    @Override
    public final KeyValueStore saveState() {
        KeyValueStore state = context.createEmptyBundleHolder();
        state.putString("sessionPath", sessionPath);
        state.putString("scope", scopeSetting.getValue().toString());
        state.putInt("fragmentIndex", number(scopeFragmentSetting));
        state.putInt("startLap", number(scopeStartLapSetting));
        state.putInt("endLap", number(scopeEndLapSetting));
        state.putLong("startTimestamp", startTimestamp);
        state.putLong("endTimestamp", endTimestamp);
        state.putBoolean("sessionLoaded", sessionLoaded);
        return state;
    }

    @Override
    public final void destroy() {
        if (session != null) {
            session.callbacks.remove(this);
        }
    }

    /**
     * The overlay editor's answer: the gauge cluster chosen there becomes the export's overlay.
     */
    @Override
    public final void handleResult(KeyValueStore result, int requestId) {
        if (requestId == 3 && result.containsKey("clusterId")) {
            Prefs.PrefsEditor editor = settings.edit();
            editor.putInt("exportVideoOverlay", result.getInt("clusterId"));
            editor.apply();
            view.bindSpinners(null, false);
        }
    }

    /** Loads the options of the settings again before the screen binds them. */
    public final void refreshOptions() {
        scopeSetting.options = scopeSetting.loadOptions();
        scopeFragmentSetting.options = scopeFragmentSetting.loadOptions();
        scopeStartLapSetting.options = scopeStartLapSetting.loadOptions();
        scopeEndLapSetting.options = scopeEndLapSetting.loadOptions();
    }

    @Override
    public final void onLoadComplete() {
        if (busy) {
            busy = false;
            sessionLoaded = true;
            applyScope();
            view.bindSpinners(null, true);
        }
    }

    @Override
    public final void onPausing() {
    }

    @Override
    public final void refreshNow() {
    }

    /** Shows the session's details; while its data is still loading, once it has loaded. */
    private void loadSession() {
        if (session.started) {
            busy = true;
            return;
        }
        busy = false;
        sessionLoaded = true;
        applyScope();
        view.bindSpinners(null, true);
    }

    /** The number a setting stands at; Integer.MAX_VALUE when it offers none. */
    private static int number(ListSetting<Integer> setting) {
        Integer value = setting.getValue();
        return value == null ? Integer.MAX_VALUE : value;
    }

    private List<TrackSession> fragments() {
        return session == null ? new ArrayList<TrackSession>() : session.getTracks(true, true, false, true);
    }

    private List<Lap> laps() {
        return session == null ? new ArrayList<Lap>() : session.state.getLaps(true, false, false);
    }

    /**
     * Sets the fragment and the start and end of the export from the scope: a fragment from its
     * start to its last sample, laps from the first lap's start to the last lap's end; the whole
     * session has no fragment and no times unless it holds a single fragment.
     */
    private void applyScope() {
        List<TrackSession> fragments = fragments();
        lapCount = fragments.size();
        fragment = null;
        fragmentIndex = Integer.MAX_VALUE;
        baseTimestamp = Long.MAX_VALUE;
        startTimestamp = Long.MAX_VALUE;
        endTimestamp = Long.MAX_VALUE;
        Lap first = null;
        Lap last = null;
        ScopeMode scope = scopeSetting.getValue();
        if (scope == ScopeMode.Fragment) {
            fragment = session.getTrackByIndex(number(scopeFragmentSetting));
        } else if (scope == ScopeMode.Laps) {
            first = session.state.getLapAt(number(scopeStartLapSetting));
            last = session.state.getLapAt(number(scopeEndLapSetting));
            fragment = first == null ? null : first.owner;
        } else if (scope == ScopeMode.Session && fragments.size() == 1) {
            fragment = fragments.get(0);
        }
        if (fragment == null) {
            return;
        }
        fragmentIndex = fragment.session.index;
        baseTimestamp = fragment.session.startTimestamp;
        if (first != null) {
            startTimestamp = fragment.session.getStartTime(first.start == null ? Double.NaN : first.start.offsetX);
            Lap end = last != null && last.end != null ? last : first;
            endTimestamp = fragment.session.getStartTime(end.end == null ? Double.NaN : end.end.offsetX);
        } else {
            startTimestamp = baseTimestamp;
            endTimestamp = fragment.getLatestTimestamp();
        }
    }

    /** The queue entry for the export set up on the screen. */
    private RecordingSession2 createExport() {
        SessionType format = sessionTypeSetting.getValue();
        File directory = new File(session.session.directory);
        FileStore storage = context.findPrimaryStorageDir();
        boolean example = storage != null && PathUtils.isWithin(directory, storage.getExamplesDir());
        StringBuilder baseName = new StringBuilder(directory.getName());
        ScopeMode scope = scopeSetting.getValue();
        if (scope == ScopeMode.Fragment && fragmentIndex != Integer.MAX_VALUE) {
            baseName.append("_fragment").append(fragmentIndex + 1);
        } else if (scope == ScopeMode.Laps) {
            int startLap = number(scopeStartLapSetting);
            int endLap = number(scopeEndLapSetting);
            baseName.append("_lap").append(startLap + 1);
            if (endLap != Integer.MAX_VALUE && endLap != startLap) {
                baseName.append('-').append(endLap + 1);
            }
        }
        long updateInterval = 0;
        if (format == SessionType.SessionCsvVersion1 || format == SessionType.SessionCsvVersion2) {
            updateInterval = new CsvUpdateRateValue(this, settings, "exportDialogCsvUpdateRate").getValue();
        } else if (format == SessionType.SessionVbo) {
            updateInterval = new VboUpdateRateValue(this, settings, "exportDialogVboUpdateRate").getValue();
        }
        HardwareAccelerationValue acceleration = new HardwareAccelerationValue(this);
        boolean useHardware = acceleration.isVisible() ? acceleration.isChecked() : hardwareEncoder;
        int pipChannel = useHardware && pipAvailable
                ? new PipChannelValue(this, settings, "exportVideoPipChannel").getValue() : Integer.MAX_VALUE;
        return RecordingSession2.create(directory.getName(), example, format, baseName.toString(),
                fragmentIndex, startTimestamp, endTimestamp, updateInterval,
                new QualityValue(this, settings, "exportVideoQualityInt").getValue(),
                useHardware,
                new OverlayValue(this, settings, "exportVideoOverlay").getValue(),
                new VideoChannelValue(this, settings, "exportVideoChannel").getValue(),
                pipChannel);
    }

    /** The export formats; video only where an encoder is at hand. */
    final class FormatSetting extends ListSetting<SessionType> {
        FormatSetting(Prefs prefs, String key) {
            super(prefs, key);
        }

        @Override
        public final List<SessionType> loadOptions() {
            List<SessionType> options = new ArrayList<>();
            if (hardwareEncoder || nativeEncoder) {
                options.add(SessionType.SessionOverlaidVideo);
            }
            options.add(SessionType.SessionCsvVersion1);
            options.add(SessionType.SessionCsvVersion2);
            options.add(SessionType.SessionVbo);
            options.add(SessionType.SessionNmea);
            options.add(SessionType.SessionRcz);
            options.add(SessionType.SessionOdsLapList);
            options.add(SessionType.SessionSlkLapList);
            return options;
        }

        @Override
        public final String toDisplayString(SessionType value) {
            return context.getLocaleFormatter().getSessionTypeText(value);
        }

        @Override
        public final void onValueChanged() {
            view.bindSpinners(Field.Format, false);
        }
    }

    /** The whole session, one of its fragments (when it has several) or its laps (when it has any). */
    final class ScopeSetting extends ListSetting<ScopeMode> {
        ScopeSetting() {
            super(null, "exportScope");
        }

        @Override
        public final List<ScopeMode> loadOptions() {
            List<ScopeMode> options = new ArrayList<>();
            List<TrackSession> fragments = fragments();
            if (fragments.isEmpty()) {
                options.add(ScopeMode.NONE);
                return options;
            }
            options.add(ScopeMode.Session);
            if (fragments.size() > 1) {
                options.add(ScopeMode.Fragment);
            }
            if (!laps().isEmpty()) {
                options.add(ScopeMode.Laps);
            }
            return options;
        }

        @Override
        public final String toDisplayString(ScopeMode value) {
            return value.toString();
        }

        @Override
        public final void onValueChanged() {
            applyScope();
            view.bindSpinners(Field.Scope, false);
        }
    }

    /** The fragments of the session, by index. */
    final class FragmentSetting extends ListSetting<Integer> {
        FragmentSetting() {
            super(null, "exportScopeFragment");
        }

        @Override
        public final List<Integer> loadOptions() {
            List<Integer> options = new ArrayList<>();
            for (TrackSession track : fragments()) {
                options.add(track.session.index);
            }
            return options;
        }

        @Override
        public final String toDisplayString(Integer value) {
            return context.getLocaleFormatter().getOrdinalText(value);
        }

        @Override
        public final void onValueChanged() {
            applyScope();
            view.bindSpinners(Field.ScopeFragment, false);
        }
    }

    /** The first lap exported: any finished lap of the session. */
    final class StartLapSetting extends ListSetting<Integer> {
        StartLapSetting() {
            super(null, "exportScopeStartLap");
        }

        @Override
        public final List<Integer> loadOptions() {
            List<Integer> options = new ArrayList<>();
            for (Lap lap : laps()) {
                options.add(lap.order);
            }
            return options;
        }

        @Override
        public final String toDisplayString(Integer value) {
            Lap lap = session.state.getLapAt(value);
            return lap == null ? "" : context.getLocaleFormatter().formatDateRange(lap);
        }

        @Override
        public final void onValueChanged() {
            applyScope();
            view.bindSpinners(Field.ScopeStartLap, false);
        }
    }

    /** The last lap exported: the first lap or a later one of the same fragment. */
    final class EndLapSetting extends ListSetting<Integer> {
        EndLapSetting() {
            super(null, "exportScopeEndLap");
        }

        @Override
        public final List<Integer> loadOptions() {
            List<Integer> options = new ArrayList<>();
            Lap first = session == null ? null : session.state.getLapAt(number(scopeStartLapSetting));
            if (first == null) {
                return options;
            }
            for (Lap lap : laps()) {
                if (lap.owner == first.owner && lap.order >= first.order) {
                    options.add(lap.order);
                }
            }
            return options;
        }

        @Override
        public final String toDisplayString(Integer value) {
            Lap lap = session.state.getLapAt(value);
            return lap == null ? "" : context.getLocaleFormatter().formatDateRange(lap);
        }

        @Override
        public final void onValueChanged() {
            applyScope();
            view.bindSpinners(Field.ScopeEndLap, false);
        }
    }

public static final class ScopeStartTimeField extends TextField {
    private ValueIf owner;
    
    public ScopeStartTimeField(ValueIf owner) {
        this.owner = owner;
    }
    
    @Override
    public final void setText(String str) {
        // Input that cannot be parsed yields Long.MAX_VALUE. Nothing is stored then, but the view
        // is still refreshed.
        long seconds = ConfigReader.getLong(str, Long.MAX_VALUE);
        if (seconds != Long.MAX_VALUE) {
            // Seconds are stored as milliseconds past baseTimestamp: with "90" and a base of 5000,
            // the stored value is 95000.
            this.owner.startTimestamp = (seconds * 1000) + this.owner.baseTimestamp;
        }
        this.owner.view.updateVisibility();
    }
    
    @Override
    public final String getText() {
        // Long.MAX_VALUE marks an unset value, so the field shows empty.
        if (this.owner.startTimestamp == Long.MAX_VALUE || this.owner.baseTimestamp == Long.MAX_VALUE) {
            return "";
        }
        // The difference is rounded to whole seconds: 95400 - 5000 gives 90.4, shown as 90.
        return Long.toString(Math.round(((double) (this.owner.startTimestamp - this.owner.baseTimestamp)) / 1000.0d));
    }
    
    @Override
    public final TextField.InputType getInputType() {
        return TextField.InputType.Number;
    }
}

public static final class ScopeEndTimeField extends TextField {
    private ValueIf owner;
    
    public ScopeEndTimeField(ValueIf owner) {
        this.owner = owner;
    }
    
    @Override
    public final void setText(String str) {
        // Unparsable input yields Long.MAX_VALUE. Nothing is stored then, but the view is still
        // refreshed.
        long seconds = ConfigReader.getLong(str, Long.MAX_VALUE);
        if (seconds != Long.MAX_VALUE) {
            // Stored as milliseconds past baseTimestamp: with "30" and a base of 2000, the stored
            // value is 32000.
            this.owner.endTimestamp = (seconds * 1000) + this.owner.baseTimestamp;
        }
        this.owner.view.updateVisibility();
    }
    
    @Override
    public final String getText() {
        // Long.MAX_VALUE marks an unset value, so the field shows empty.
        if (this.owner.endTimestamp == Long.MAX_VALUE || this.owner.baseTimestamp == Long.MAX_VALUE) {
            return "";
        }
        // Rounded to whole seconds: 32600 - 2000 gives 30.6, shown as 31.
        return Long.toString(Math.round(((double) (this.owner.endTimestamp - this.owner.baseTimestamp)) / 1000.0d));
    }
    
    @Override
    public final TextField.InputType getInputType() {
        return TextField.InputType.Number;
    }
}

public static final class ShowDetailsClickAction extends Action2 {
    private ValueIf owner;
    
    public ShowDetailsClickAction(ValueIf owner) {
        this.owner = owner;
    }
    
    @Override
    public final void execute(Object session) {
        this.owner.loadSession();
        this.owner.view.updateVisibility();
    }
    
    @Override
    public final boolean isVisible() {
        // A stored session type is used only if it is among the loaded options. Otherwise the
        // default applies.
        ListSetting<SessionType> sType = this.owner.sessionTypeSetting;
        if (sType.options == null) {
            sType.options = sType.loadOptions();
        }
        SessionType type = sType.options.contains(sType.selected) ? sType.selected : sType.getDefaultValue();
        // The second read resolves the same way as the first, so type and type2 agree.
        sType = this.owner.sessionTypeSetting;
        if (sType.options == null) {
            sType.options = sType.loadOptions();
        }
        SessionType type2 = sType.options.contains(sType.selected) ? sType.selected : sType.getDefaultValue();
        boolean valid = false;
        // Hidden while busy.
        if (!(this.owner.busy || type2 == SessionType.SessionRcz)) {
            valid = true;
        }
        // Also hidden for the Rcz, OdsLapList and SlkLapList session types.
        if (valid && type != SessionType.SessionRcz && type != SessionType.SessionOdsLapList && type != SessionType.SessionSlkLapList) {
            return true;
        }
        return false;
    }
}

public static final class QueueClickAction extends Action2 {
    private ValueIf owner;
    
    public QueueClickAction(ValueIf owner) {
        this.owner = owner;
    }
    
    @Override
    public final void execute(Object session) {
        // Starts an export with no recording passed, unlike StartClickAction, which passes one.
        this.owner.navigator.openDetails(ExportFactory.buildItemBundle(this.owner.context, null));
    }
}

public static final class StartClickAction extends Action2 {
    private ValueIf owner;
    
    public StartClickAction(ValueIf owner) {
        this.owner = owner;
    }
    
    @Override
    public final void execute(Object session) {
        RecordingSession2 rs = this.owner.createExport();
        // The recording's format and duration are recorded before the export starts.
        this.owner.context.getNetworkClient().sendDelay(rs.getFormat().toString(), rs.getDuration());
        this.owner.navigator.openDetails(ExportFactory.buildItemBundle(this.owner.context, rs));
    }
    
    @Override
    public final boolean isEnabled() {
        ListSetting<ValueIf.ScopeMode> state = this.owner.scopeSetting;
        if (state.options == null) {
            state.options = state.loadOptions();
        }
        // Enabled only when the resolved export state is not NONE and startTimestamp does not
        // exceed endTimestamp.
        return (state.options.contains(state.selected) ? state.selected : state.getDefaultValue()) != ValueIf.ScopeMode.NONE && this.owner.startTimestamp <= this.owner.endTimestamp;
    }
}

public static final class OverlayClickAction extends Action2 {
    private ValueIf owner;
    
    public OverlayClickAction(ValueIf owner) {
        this.owner = owner;
    }
    
    @Override
    public final void execute(Object session) {
        // Fresh setting objects read the stored overlay, channel and picture-in-picture choices
        // from prefs.
        ListSetting<Integer> vex = new OverlayValue(this.owner, this.owner.settings, "exportVideoOverlay");
        if (vex.options == null) {
            vex.options = vex.loadOptions();
        }
        int player;
        // A stored value not among the current options is replaced by that setting's default, here
        // 100.
        if (vex.options.contains(vex.selected)) {
            player = vex.selected.intValue();
        } else {
            player = vex.getDefaultValue().intValue();
        }
        int resolution = this.owner.fragmentIndex;
        // The editor's cursor is a time in seconds into the fragment (NaN: its start)
        TrackSession fragment = this.owner.fragment;
        double interval = fragment == null ? Double.NaN : fragment.session.getRelativeSeconds(this.owner.startTimestamp);
        ListSetting<Integer> vc = new VideoChannelValue(this.owner, this.owner.settings, "exportVideoChannel");
        if (vc.options == null) {
            vc.options = vc.loadOptions();
        }
        ListSetting<Integer> vbc = new PipChannelValue(this.owner, this.owner.settings, "exportVideoPipChannel");
        if (vbc.options == null) {
            vbc.options = vbc.loadOptions();
        }
        // The channel falls back to 0 and the picture-in-picture channel to Integer.MAX_VALUE when
        // their stored values are not offered.
        this.owner.navigator.showText(ClusterPresenter.createSessionBundle(this.owner.context, this.owner.session.session.directory, resolution, interval, (double) Long.MAX_VALUE, player, vc.options.contains(vc.selected) ? vc.selected.intValue() : vc.getDefaultValue().intValue(), vbc.options.contains(vbc.selected) ? vbc.selected.intValue() : vbc.getDefaultValue().intValue()));
    }
}

public static final class CsvUpdateRateValue extends ListSetting<Long> {
    private ValueIf owner;
    
    public CsvUpdateRateValue(ValueIf owner, Prefs prefs, String name) {
        super(prefs, name);
        this.owner = owner;
    }
    
    @Override
    public final Long getDefaultValue() {
        return Long.valueOf(0);
    }
    
    @Override
    public final String toDisplayString(Long obj) {
        return this.owner.context.getLocaleFormatter().formatPeriod(obj.longValue());
    }
    
    @Override
    public final List<Long> loadOptions() {
        List<Long> ret = new ArrayList();
        // Default 0 is the first option. The rest are offered in this order.
        ret.add(Long.valueOf(0));
        ret.add(Long.valueOf(1000));
        ret.add(Long.valueOf(200));
        ret.add(Long.valueOf(100));
        ret.add(Long.valueOf(50));
        ret.add(Long.valueOf(40));
        ret.add(Long.valueOf(20));
        ret.add(Long.valueOf(10));
        return ret;
    }
}

public static final class VboUpdateRateValue extends ListSetting<Long> {
    private ValueIf owner;
    
    public VboUpdateRateValue(ValueIf owner, Prefs prefs, String name) {
        super(prefs, name);
        this.owner = owner;
    }
    
    @Override
    public final Long getDefaultValue() {
        // Default 100 is also the first of the three offered values.
        return Long.valueOf(100);
    }
    
    @Override
    public final String toDisplayString(Long obj) {
        return this.owner.context.getLocaleFormatter().formatPeriod(obj.longValue());
    }
    
    @Override
    public final List<Long> loadOptions() {
        List<Long> ret = new ArrayList();
        // Offered in the order 100, 50, 10.
        ret.add(Long.valueOf(100));
        ret.add(Long.valueOf(50));
        ret.add(Long.valueOf(10));
        return ret;
    }
}

public static final class QualityValue extends ListSetting<Integer> {
    private ValueIf owner;
    
    public QualityValue(ValueIf owner, Prefs prefs, String name) {
        super(prefs, name);
        this.owner = owner;
    }
    
    @Override
    public final Integer getDefaultValue() {
        // Default 2 has no case of its own and is shown through the default branch.
        return Integer.valueOf(2);
    }
    
    @Override
    public final String toDisplayString(Integer obj) {
        FormatSettings2 ss = this.owner.context.getPrefs();
        // Only 0, 1 and 3 have their own strings. Every other value, including 2, uses string 902.
        switch (obj.intValue()) {
            case 0:
                return ss.getString(10, 904, "");
            case 1:
                return ss.getString(10, 903, "");
            case 3:
                return ss.getString(10, 901, "");
            default:
                return ss.getString(10, 902, "");
        }
    }
    
    @Override
    public final List<Integer> loadOptions() {
        List<Integer> ret = new ArrayList();
        // Options are listed in the order 3, 2, 1, 0.
        ret.add(Integer.valueOf(3));
        ret.add(Integer.valueOf(2));
        ret.add(Integer.valueOf(1));
        ret.add(Integer.valueOf(0));
        return ret;
    }
}

public static final class OverlayValue extends ListSetting<Integer> {
    private ValueIf owner;
    
    public OverlayValue(ValueIf owner, Prefs prefs, String name) {
        super(prefs, name);
        this.owner = owner;
    }
    
    @Override
    public final Integer getDefaultValue() {
        // Default 100 is shown as a percentage through formatPercent.
        return Integer.valueOf(100);
    }
    
    @Override
    public final String toDisplayString(Integer obj) {
        return this.owner.context.getLocaleFormatter().formatPercent(obj.intValue());
    }
    
    @Override
    public final List<Integer> loadOptions() {
        // Options come from OptionLists.percentSteps. A stored value not in that list falls back
        // to 100.
        return OptionLists.percentSteps();
    }
}

public static final class VideoChannelValue extends ListSetting<Integer> {
    private ValueIf owner;
    
    public VideoChannelValue(ValueIf owner, Prefs prefs, String name) {
        super(prefs, name);
        this.owner = owner;
    }
    
    @Override
    public final Integer getDefaultValue() {
        return Integer.valueOf(0);
    }
    
    @Override
    public final String toDisplayString(Integer obj) {
        return this.owner.context.getLocaleFormatter().getOrdinalText(obj.intValue());
    }
    
    @Override
    public final List<Integer> loadOptions() {
        // Integer.MAX_VALUE is offered only for SessionVbo, and it comes before the track
        // channels.
        List<Integer> ret = new ArrayList();
        TrackSession trackSession = this.owner.fragment;
        ListSetting<SessionType> sType = this.owner.sessionTypeSetting;
        if (sType.options == null) {
            sType.options = sType.loadOptions();
        }
        if ((sType.options.contains(sType.selected) ? sType.selected : sType.getDefaultValue()) == SessionType.SessionVbo) {
            ret.add(Integer.valueOf(Integer.MAX_VALUE));
        }
        if (trackSession != null) {
            ret.addAll(trackSession.session.getVideoIndices());
        }
        // Falls back to 0 so the list is never empty and holds the default.
        if (ret.size() == 0) {
            ret.add(Integer.valueOf(0));
        }
        return ret;
    }
    
    @Override
    public final void onValueChanged() {
        this.owner.view.bindSpinners(ValueIf.Field.VideoChannel, false);
    }
}

public static final class PipChannelValue extends ListSetting<Integer> {
    private ValueIf owner;
    
    public PipChannelValue(ValueIf owner, Prefs prefs, String name) {
        super(prefs, name);
        this.owner = owner;
    }
    
    @Override
    public final Integer getDefaultValue() {
        // Integer.MAX_VALUE is the default and is always the first option.
        return Integer.valueOf(Integer.MAX_VALUE);
    }
    
    @Override
    public final String toDisplayString(Integer obj) {
        return this.owner.context.getLocaleFormatter().getOrdinalText(obj.intValue());
    }
    
    @Override
    public final List<Integer> loadOptions() {
        List<Integer> ret = new ArrayList();
        TrackSession trackSession = this.owner.fragment;
        ret.add(Integer.valueOf(Integer.MAX_VALUE));
        // With no track session, Integer.MAX_VALUE is the only option.
        if (trackSession != null) {
            AbstractCollection<Integer> values = trackSession.session.getVideoIndices();
            // the channel chosen for the main video is not offered again here
            ListSetting<Integer> vc = new VideoChannelValue(this.owner, this.owner.settings, "exportVideoChannel");
            if (vc.options == null) {
                vc.options = vc.loadOptions();
            }
            // Collection.remove takes an object, so this removes the matching channel value, not
            // an index.
            values.remove(vc.options.contains(vc.selected) ? vc.selected : vc.getDefaultValue());
            ret.addAll(values);
        }
        return ret;
    }
}

public static final class HardwareAccelerationValue extends CheckableItem {
    private ValueIf owner;
    
    public HardwareAccelerationValue(ValueIf owner) {
        this.owner = owner;
    }
    
    @Override
    public final boolean isVisible() {
        // Visible only when both hardwareEncoder and nativeEncoder are true.
        if (!this.owner.hardwareEncoder || !this.owner.nativeEncoder) {
            return false;
        }
        return true;
    }
    
    @Override
    public final boolean isChecked() {
        // Defaults to true until the preference is first written.
        return this.owner.settings.getBoolean("exportUseHardwareAcceleration", true);
    }
    
    @Override
    public final void setChecked(boolean val) {
        Prefs.PrefsEditor editor = this.owner.settings.edit();
        editor.putBoolean("exportUseHardwareAcceleration", val);
        editor.apply();
        // Listeners are told only after the new value has been put into prefs.
        this.owner.view.bindSpinners(ValueIf.Field.VideoHwAcceleration, false);
    }
}
}
