/*
 * Opens an analysis screen for one recorded session in lap, sector, route or video mode. Static
 * launch helpers pack the choice into intent extras, and onCreate reads them back. onCreate
 * resolves the session, filters laps, gathers video entries and restores the lap and trap or
 * fragment and video selection. It then wires the control views and adds map, graph and video
 * fragments according to stored visibility. Spinner listeners reach the private setters through
 * static apply methods, and each primary-lap or fragment change reseeks the session and restarts
 * overlay loading. Settings come from a per-mode SharedPreferences file, reapplied in onResume and
 * listened to until onPause.
 */
package com.valrinia.app.ui.analysis;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valrinia.app.ui.AboutActivity;
import com.valrinia.app.ui.LapListActivity;
import com.valrinia.app.ui.session.SessionActivity;
import com.valrinia.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import core.ActivityMode;
import core.AnalysisContext;
import core.AnalysisControls;
import core.AnalysisGraphFragment;
import core.AnalysisLoader;
import core.AnalysisMapFragment;
import core.AnalysisModel;
import core.AnalysisPage;
import core.AnalysisRequest;
import core.AnalysisSession;
import core.AnalysisVideoFragment;
import core.AnalysisView;
import app.core.AppComponents;
import core.CallbackObserver;
import core.Comparison;
import core.ComparisonGraph;
import core.ComparisonSelectListener;
import core.ControlsListener;
import core.FragmentSelectListener;
import core.Lap;
import core.LapComparisonGraph;
import core.LapSelectListener;
import app.core.LaunchOptions;
import core.LifecycleProvider;
import core.LoadCallback;
import core.ObservableLift;
import core.Observable;
import core.ObserveOn;
import core.OverlayBuilder;
import core.PreferenceValues;
import core.Scheduler;
import core.Schedulers;
import core.Session;
import core.SessionEntryComparator;
import core.Subscription;
import core.Trap;
import core.TrapList;
import core.VideoEntry;
import core.VideoSelectListener;

/**
 * Post-activity analysis. Supports multiple analysis modes, and can display any combination of
 * graph, map, and video views. This activity creates view controls, contexts, and listeners; child
 * fragments do the rest.
 * 
 */
public class AnalysisActivity extends SherlockFragmentActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Byte table that onResume reads to build the name it registers with the navigator.
	 */
	private static final byte[] ENCODED_STRING = {3, 37, -117, -93, -29, 29, 5, 3, 22, 26, 6};
	private static int decodeSeed = 109;
	
	public static final String LOG_TAG = AnalysisActivity.class.getSimpleName();

	/**
	 * Built from the "soMode" extra and passed on unchanged to created fragments and to the
	 * settings launch.
	 */
	private LaunchOptions sessionMode;
	/**
	 * Per-mode settings file opened in onCreate; stays null when onCreate finishes early, which
	 * onPause checks for.
	 */
	private SharedPreferences preferences;
	
	/**
	 * Static accessors expose private state to the listener and callback classes that receive this
	 * activity.
	 */
	public static AnalysisContext getSessionFragment(AnalysisActivity view) { return view.sessionFragment; }
	
	public static AnalysisSession getSession(AnalysisActivity view) { return view.session; }
	
	/** The current analysis mode. */
	private ActivityMode mode;
	/** Comparison lap handling; present in lap and sector modes. */
	private ComparisonGraph lapSelector;
	/** Active session. */
	public AnalysisSession session;
	/**
	 * Current selections; the setters compare by identity so a repeated pick does no work.
	 */
	private Lap primaryLap, comparisonLap;
	public static List<Lap> getPrimaryLaps(AnalysisActivity activity) { return activity.primaryLaps; }
	private AnalysisContext sessionFragment;
	private VideoEntry videoEntry;
	/**
	 * Spinner contents: list order is the spinner order, so indexOf maps a selected lap to its
	 * spinner position.
	 */
	private List<Lap> primaryLaps, comparisonLaps;
	public static List<Lap> getComparisonLaps(AnalysisActivity activity) { return activity.comparisonLaps; }
	private List<AnalysisContext> sessionFragments;
	public static List<AnalysisContext> getSessionFragments(AnalysisActivity view) { return view.sessionFragments; }
	public static List<VideoEntry> getVideoEntries(AnalysisActivity view) { return view.videoEntries; }
	public static VideoEntry getVideoEntry(AnalysisActivity view) { return view.videoEntry; }
	private List<VideoEntry> videoEntries;
	/**
	 * Integer.MAX_VALUE means no trap index was given; such values are never written to saved
	 * state.
	 */
	private int startTrapIndex, finishTrapIndex;
	/**
	 * Resolved from the indexes only when the track has traps, else null; both are passed to every
	 * lap and comparison selection to bound the sector.
	 */
	private Trap startTrap, finishTrap;
	
	/** Selects a session fragment and video on behalf of a listener. */
	public static void applyFragmentSelection(AnalysisActivity activity, AnalysisContext sessionFragment, VideoEntry videoEntry) {
		// Goes through selectFragment, so a selection equal to the current one is ignored.
		activity.selectFragment(sessionFragment, videoEntry);
	}
	
	/** Changes the primary lap on behalf of a listener. */
	public static void applyPrimaryLapSelection(AnalysisActivity activity, Lap primaryLap) {
		activity.setPrimaryLap(primaryLap);
	}
	
	/** Changes the comparison lap on behalf of a listener. */
	public static void applyComparisonLapSelection(AnalysisActivity activity, Lap comparisonLap) {
		activity.setComparisonLap(comparisonLap);
	}
	
	/**
	 * Encompasses all analysis components, such as graph and map.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		// Setup.
		super.onCreate(savedInstanceState);
		// Relies on the extras that startAnalysis always sets; "soMode" holds the launcher's
		// modeId.
		this.sessionMode = new LaunchOptions(getIntent().getExtras().getLong("soMode"));
		
		// An unknown path closes the activity before any other field is set, which is why onPause
		// and onDestroy check for null.
		Session session = AppComponents.getInstance().sessions.findSession(getIntent().getExtras().getString("sessionPath"));
		if (session == null) {
			// Session not found.
			finish();
			return;
		}
		
		// Enumerate laps for selection.
		this.primaryLaps = AnalysisModel.filterLaps(session.data.track.laps, AppComponents.getInstance().preferences.showPartialLaps, true);
		this.comparisonLaps = AnalysisModel.filterLaps(session.data.track.laps, false, false);
		
		// Enumerate video for selection.
		this.sessionFragments = session.getFragments(true, false);
		String videoFilename = getIntent().getExtras().getString("videoFilename");
		List<VideoEntry> videoEntries_ = new ArrayList<VideoEntry>();
		boolean matchedVideo = false;
		List<AnalysisContext> movies = session.getFragments(true, true);
		// Keeps a video if it has a real timestamp (hasTimestamp and not Long.MAX_VALUE) or its
		// name equals the requested filename. Example: a timestamped "a" and an untimestamped "b"
		// with "b" requested keep both and set matchedVideo.
		if (movies.size() != 0) {
			for (AnalysisContext movie : movies) {
				for (VideoEntry video : movie.fragment.entries) {
					boolean match = (videoFilename != null) && (video.filename != null) && video.filename.equals(videoFilename);
					boolean timestamped = video.hasTimestamp && (video.timestamp != Long.MAX_VALUE);
					if (!timestamped &&  !match) continue;
					if (match) matchedVideo = true;
					videoEntries_.add(video);
				}
			}
			
			// Direct video specifier didn't match timestamped videos. Add it explicitly.
			if (!matchedVideo && (videoFilename != null)) videoEntries_.add(new VideoEntry(movies.get(movies.size() - 1).fragment, videoFilename, false, 0, Long.MAX_VALUE, Long.MAX_VALUE, 0));
			
			// Sorting also places the untimestamped entry added above, which is attached to the
			// last movie fragment when the requested name matched nothing.
			Collections.sort(videoEntries_, new SessionEntryComparator(session));
		}
		// With no movie fragments the list stays empty and a requested filename is ignored.
		this.videoEntries = videoEntries_;
		
		// Wrap session for analysis.
		this.session = new AnalysisSession(session);
		
		// Apply preferences.
		this.mode = ActivityMode.valueOf(getIntent().getExtras().getString("mode"));
		// The file name depends on the mode, so each mode keeps its own graph and comparison
		// settings. The null key here and in onResume contrasts with the changed key passed by
		// onSharedPreferenceChanged.
		this.preferences = getSharedPreferences(AnalysisSettingsActivity.getPreferencesName(this.mode), MODE_PRIVATE);
		AnalysisSettingsActivity.applyGraphSettings(this.session, this.mode, this.preferences, null);
		
		// Create analysis context.
		if (savedInstanceState == null) savedInstanceState = getIntent().getExtras();
		// Without saved state the intent extras are read instead, so a fresh launch and a
		// recreation use the same keys that onSaveInstanceState writes.
		if (savedInstanceState == null) { finish(); return; }
		switch (this.mode) {
		case Lap:
		case Sector:
			// A missing key falls back to Integer.MAX_VALUE, the same sentinel startAnalysis
			// leaves out; if the lookup yields null, setPrimaryLap ignores it.
			int primaryLapNumber = savedInstanceState.containsKey("primaryLapNumber") ? savedInstanceState.getInt("primaryLapNumber") : Integer.MAX_VALUE;
			this.startTrapIndex = Integer.MAX_VALUE;
			this.finishTrapIndex = Integer.MAX_VALUE;
			if (savedInstanceState.containsKey("startTrapIndex")) this.startTrapIndex = savedInstanceState.getInt("startTrapIndex");
			if (savedInstanceState.containsKey("finishTrapIndex")) this.finishTrapIndex = savedInstanceState.getInt("finishTrapIndex");
			// Traps must be resolved before setPrimaryLap, because selectLap receives startTrap
			// and finishTrap.
			TrapList traps = this.session.session.trackInfo.traps;
			if (traps != null) {
				this.startTrap = traps.trapAt(startTrapIndex);
				this.finishTrap = traps.trapAt(finishTrapIndex);
			}
			
			setPrimaryLap(this.session.session.data.track.lapIndex.get(primaryLapNumber));
			// Must exist before setComparisonLap, which calls selectComparison on it.
			this.lapSelector = new LapComparisonGraph(this.session);
			int comparisonLapNumber = savedInstanceState.containsKey("comparisonLapNumber") ? savedInstanceState.getInt("comparisonLapNumber") : Integer.MAX_VALUE;
			// Without a saved comparison lap number, defaultLaps.findLap(null) picks the
			// comparison lap.
			if (comparisonLapNumber != Integer.MAX_VALUE) setComparisonLap(this.session.session.data.track.lapIndex.get(comparisonLapNumber));
			else setComparisonLap(this.session.session.data.defaultLaps.findLap(null));
			break;
		
		case Route:
		case Video:
			// Pick a video on entry.
			String videoFilename_ = savedInstanceState.getString("videoFilename");
			// A saved or launched fragment id is looked up in the session's fragments; otherwise
			// the last of sessionFragments is used.
			AnalysisContext sessionFragment_ = null;
			if (savedInstanceState.containsKey("sessionFragmentId")) {
				int sessionFragmentId = savedInstanceState.getInt("sessionFragmentId");
				sessionFragment_ = session.fragments.get(sessionFragmentId);
			} else if (sessionFragments.size() > 0) sessionFragment_ = sessionFragments.get(sessionFragments.size() - 1);
			VideoEntry videoEntry_ = null;
			// Takes the first entry whose filename equals the requested one; with no match the
			// fragment is entered without a video and seeks to Long.MAX_VALUE.
			if (videoFilename_ != null) {
				for (VideoEntry entry : videoEntries) {
					if (entry.filename == null) continue;
					if (!entry.filename.equals(videoFilename_)) continue;
					videoEntry_ = entry;
					break;
				}
			}
			// A null fragment is ignored here, which leaves the page unset and triggers the close
			// below.
			selectFragment(sessionFragment_, videoEntry_);
			break;
		}
		// If neither the lap nor the fragment selection produced a page, nothing can be shown, so
		// the activity closes.
		if (this.session.page == null) { finish(); return; }
		
		// Only the key matching the current timeMode is used: 1 reads "timestamp", 2 reads
		// "distance". Example: timeMode 2 with only a timestamp leaves position unchanged.
		if (savedInstanceState.containsKey("timestamp") || savedInstanceState.containsKey("distance")) {
			if ((this.session.timeMode == 1) && savedInstanceState.containsKey("timestamp")) this.session.position = savedInstanceState.getLong("timestamp");
			else if ((this.session.timeMode == 2) && savedInstanceState.containsKey("distance")) this.session.position = savedInstanceState.getLong("distance");
		}
		
		// The up button is handled in onOptionsItemSelected.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.activity_analyze);
		// View visibility is user selectable.
		this.viewTypes = new ArrayList<AnalysisView>();
		this.viewTypes.add(AnalysisView.Map);
		this.viewTypes.add(AnalysisView.Graph);
		this.viewTypes.add(AnalysisView.Video);
		
		// Create view controls.
		this.controlViews = new ArrayList<AnalysisControls>();
		for (AnalysisView viewType : this.viewTypes) {
			// Graph keeps the default id. A controls view missing from the current layout is
			// skipped, so setViewVisible later updates only the ones found.
			int id = R.id.graph_controls;
			switch (viewType) {
			case Map: id = R.id.map_controls; break;
			case Video: id = R.id.video_controls; break;
			}
			AnalysisControls controls = (AnalysisControls)findViewById(id);
			if (controls == null) continue;
			// Each controls view gets its own listener but shares the viewTypes list.
			ControlsListener listener = new ControlsListener(this);
			controls.viewType = viewType;
			controls.viewTypes = this.viewTypes;
			controls.listener = listener;
			this.controlViews.add(controls);
		}
		
		// Create views in response to user preferences.
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		for (AnalysisView viewType : this.viewTypes) {
			boolean userVisible = false;
			switch (viewType) {
			// Visibility comes from the global preferences; since the values match, setViewVisible
			// writes nothing back during startup.
			case Map: userVisible = AppComponents.getInstance().preferences.mapVisible; break;
			case Video: userVisible = AppComponents.getInstance().preferences.videoVisible; break;
			default: userVisible = AppComponents.getInstance().preferences.graphVisible; break;
			}
			setViewVisible(fragmentTransaction, viewType, userVisible);
		}
		fragmentTransaction.commit();
	}
	
	/**
	 * Rebuilds the options menu, and with it the spinners, after a configuration change delivered
	 * to this activity.
	 */
	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		supportInvalidateOptionsMenu();
	}
	
	/** List of view types. */
	private List<AnalysisView> viewTypes;
	/** List of controls for present analysis views. */
	private List<AnalysisControls> controlViews;
	
	/**
	 * Creates or removes an analysis fragment according to visibility synchronized to the view
	 * state.
	 * 
	 * @param transaction
	 *            Existing fragment transaction to apply changes to. If no transaction is provided
	 *            one will be created internally.
	 * @param viewType
	 *            The desired view to update.
	 * @param visible
	 *            Visibility of the requested view.
	 */
	public final void setViewVisible(FragmentTransaction transaction, AnalysisView viewType, boolean visible) {
		// View types not in viewTypes are ignored, which also makes a call before onCreate's list
		// setup impossible to act on.
		if (!this.viewTypes.contains(viewType)) return;
		// A caller-supplied transaction is left for the caller to commit; without one, a private
		// transaction is created and committed here.
		boolean internalTransaction = transaction == null;
		if (internalTransaction) transaction = getSupportFragmentManager().beginTransaction();
		int fragmentResource = R.id.graph_container;
		switch (viewType) {
		case Map: fragmentResource = R.id.map_container; break;
		case Video: fragmentResource = R.id.video_container; break;
		}
		// Looking the fragment up by container id first means an existing fragment is not added
		// twice.
		Fragment fragment = getSupportFragmentManager().findFragmentById(fragmentResource);
		if ((fragment == null) && visible) {
			switch (viewType) {
			case Map: fragment = AnalysisMapFragment.create(this.mode, this.sessionMode); break;
			case Video: fragment = AnalysisVideoFragment.create(this.mode == ActivityMode.Video, this.sessionMode); break;
			default: fragment = AnalysisGraphFragment.create(this.mode);
			}
			transaction.add(fragmentResource, fragment);
		} else if ((fragment != null) && !visible) transaction.remove(fragment);
		// The container visibility below changes at once, while the committed fragment change runs
		// later.
		if (internalTransaction) transaction.commit();
		
		int containerResource = R.id.graph_layout;
		switch (viewType) {
		case Map: containerResource = R.id.map_layout; break;
		case Video: containerResource = R.id.video_layout; break;
		}
		View container = findViewById(containerResource);
		container.setVisibility(visible ? View.VISIBLE : View.GONE);
		
		// Persist the visibility when it changed.
		switch (viewType) {
		// Writes only when visibility actually changed, updating both the in-memory
		// PreferenceValues and the stored key; apply saves asynchronously.
		case Graph: {
			PreferenceValues values = AppComponents.getInstance().preferences;
			if (values.graphVisible != visible) {
				SharedPreferences.Editor editor = values.sharedPreferences.edit();
				values.graphVisible = visible;
				editor.putBoolean("analysisGraphVisible", visible);
				editor.apply();
			}
			break;
		}
		case Map: {
			PreferenceValues values = AppComponents.getInstance().preferences;
			if (values.mapVisible != visible) {
				SharedPreferences.Editor editor = values.sharedPreferences.edit();
				values.mapVisible = visible;
				editor.putBoolean("analysisMapVisible", visible);
				editor.apply();
			}
			break;
		}
		case Video: {
			PreferenceValues values = AppComponents.getInstance().preferences;
			if (values.videoVisible != visible) {
				SharedPreferences.Editor editor = values.sharedPreferences.edit();
				values.videoVisible = visible;
				editor.putBoolean("analysisVideoVisible", visible);
				editor.apply();
			}
			break;
		}
		}
		
		// Every controls view is told, so all toggles show the same state.
		for (AnalysisControls controls : this.controlViews) controls.setFragmentVisibility(viewType, visible);
	}
	
	@Override protected void onResume() {
		super.onResume();
		
		AppComponents components = AppComponents.getInstance();
		// Decode the stored string.
		int index = 4;
		// Builds eight bytes from a running value that starts at 65 and is adjusted by successive
		// table bytes. The String constructor with a high byte of 0 maps each byte to one char,
		// and the interned result is registered with the navigator on every resume.
		byte[] encoded = ENCODED_STRING;
		int position = -1;
		int value = 65;
		byte[] decoded = new byte[8];
		if (encoded == null) {
			value = 65 + -4 + 16;
			index++;
		}
		while (true) {
			position++;
			decoded[position] = (byte) value;
			if (position == 7) break;
			value = value + -encoded[index] + 16;
			index++;
		}
		components.navigator.register(new String(decoded, 0).intern());
		
		// Apply preferences.
		SharedPreferences preferences = this.preferences;
		// Settings are reapplied in full because changes made while paused were not heard; the
		// listener is registered only afterwards.
		AnalysisSettingsActivity.applyGraphSettings(this.session, this.mode, preferences, null);
		AnalysisSettingsActivity.applyComparisonSettings(this.lapSelector, preferences, null);
		AnalysisSettingsActivity.refreshDeviceChannels(this.session, preferences, null);
		supportInvalidateOptionsMenu();
		preferences.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override protected void onPause() {
		super.onPause();
		// preferences is null when onCreate closed early.
		if (preferences != null) preferences.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override protected void onDestroy() {
		super.onDestroy();
		// Cancels an overlay load still in flight so its callback does not reach the destroyed
		// activity.
		if (this.pendingLoad != null) this.pendingLoad.unsubscribe();
		if (this.session != null) {
			AnalysisSession session = this.session;
			// Detaches the analysis session and its page from the listener lists of the underlying
			// session objects, so they stop referring to this screen.
			session.session.trackInfo.listeners.remove(session);
			if (session.page != null) {
				AnalysisPage page = session.page;
				page.analysisContext.session.listeners.remove(page);
			}
			this.session = null;
		}
	}
	
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The position is saved under the key matching timeMode, mirroring what onCreate reads.
		if (this.session.timeMode == 1) outState.putLong("timestamp", this.session.position);
		else if (this.session.timeMode == 2) outState.putLong("distance", this.session.position);
		switch (this.mode) {
		case Lap:
		case Sector:
			// Integer.MAX_VALUE is written when no lap is selected, which onCreate treats like a
			// missing lap.
			if (this.primaryLap != null) outState.putInt("primaryLapNumber", this.primaryLap.number);
			else outState.putInt("primaryLapNumber", Integer.MAX_VALUE);
			if (this.comparisonLap != null) outState.putInt("comparisonLapNumber", this.comparisonLap.number);
			else outState.putInt("comparisonLapNumber", Integer.MAX_VALUE);
			// Trap indexes are written only when set, so restore falls back to the sentinel.
			if (this.startTrapIndex != Integer.MAX_VALUE) outState.putInt("startTrapIndex", this.startTrapIndex);
			if (this.finishTrapIndex != Integer.MAX_VALUE) outState.putInt("finishTrapIndex", this.finishTrapIndex);
			break;
		case Video:
		case Route:
			// Integer.MAX_VALUE is written when no fragment is selected.
			if (this.sessionFragment != null) outState.putInt("sessionFragmentId", this.sessionFragment.fragment.mId);
			else outState.putInt("sessionFragmentId", Integer.MAX_VALUE);
			if (this.videoEntry != null) outState.putString("videoFilename", this.videoEntry.filename);
			break;
		}
	}
	
	/**
	 * Launches sector analysis.
	 * 
	 * @param activity
	 *            Launching activity.
	 * @param sessionMode
	 *            Session mode at launch time.
	 * @param session
	 *            Target session.
	 * @param start
	 *            Starting trap of the desired sector.
	 * @param finish
	 *            Finish trap of the desired sector.
	 * @param timestamp
	 *            Initial timestamp, or <code>Long.MAX_VALUE</code> to use the default.
	 * @param distance
	 *            Initial distance, or <code>Long.MAX_VALUE</code> to use the default.
	 */
	public static void launchSectorAnalysis(LapListActivity activity, LaunchOptions sessionMode, Session session, Comparison start, Comparison finish, long timestamp, long distance) {
		// Without traps the sector cannot be located, so nothing is launched.
		TrapList traps = session.trackInfo.traps;
		if (traps == null) return;
		int startIndex = traps.indexOf(start.trap);
		int finishIndex = Integer.MAX_VALUE;
		// A null finish leaves the sentinel, so no "finishTrapIndex" extra is sent and the finish
		// trap is resolved from the sentinel on entry.
		if (finish != null) finishIndex = traps.indexOf(finish.trap);
		// The start comparison's lap becomes the primary lap.
		startAnalysis(activity, sessionMode, session.info.path, ActivityMode.Sector, Integer.MAX_VALUE, start.lap.number, startIndex, finishIndex, null, timestamp, distance);
	}
	
	/**
	 * Launches lap analysis.
	 * 
	 * @param activity
	 *            Launching activity.
	 * @param sessionMode
	 *            Session mode at launch time.
	 * @param session
	 *            Target session.
	 * @param lap
	 *            Target lap.
	 * @param timestamp
	 *            Initial timestamp, or <code>Long.MAX_VALUE</code> to use the default.
	 * @param distance
	 *            Initial distance, or <code>Long.MAX_VALUE</code> to use the default.
	 */
	public static void launchLapAnalysis(LapListActivity activity, LaunchOptions sessionMode, Session session, Lap lap, long timestamp, long distance) {
		// Null or invalid laps are not launched.
		if ((lap == null) || lap.invalid) return;
		startAnalysis(activity, sessionMode, session.info.path, ActivityMode.Lap, Integer.MAX_VALUE, lap.number, Integer.MAX_VALUE, Integer.MAX_VALUE, null, timestamp, distance);
	}
	
	/**
	 * Launches route analysis.
	 * 
	 * @param activity
	 *            Launching activity.
	 * @param sessionMode
	 *            Session mode at launch time.
	 * @param session
	 *            Target session.
	 */
	public static void launchRouteAnalysis(FragmentActivity activity, LaunchOptions sessionMode, Session session) {
		// Route mode sends only the sentinels, so onCreate chooses the last fragment and no video.
		startAnalysis(activity, sessionMode, session.info.path, ActivityMode.Route, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, null, Long.MAX_VALUE, Long.MAX_VALUE);
	}

	/**
	 * Launches video analysis.
	 * 
	 * @param activity
	 *            Launching activity.
	 * @param sessionMode
	 *            Session mode at launch time.
	 * @param session
	 *            Target session.
	 * @param sessionFragmentId
	 *            Starting ID of the movie to load, or <code>Integer.MAX_VALUE</code> for the most
	 *            recent.
	 * @param videoFilename
	 *            Filename of the target video, or <code>null</code> for the default.
	 */
	public static void launchVideoAnalysis(FragmentActivity activity, LaunchOptions sessionMode, Session session, int sessionFragmentId, String videoFilename) {
		startAnalysis(activity, sessionMode, session.info.path, ActivityMode.Video, sessionFragmentId, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, videoFilename, Long.MAX_VALUE, Long.MAX_VALUE);
	}
	
	/**
	 * Launches analysis using the provided parameters.
	 * 
	 * @param activity
	 *            Launching activity.
	 * @param sessionMode
	 *            Session mode at launch time.
	 * @param sessionPath
	 *            Path of the session to analyze.
	 * @param mode
	 *            Analysis mode (lap, sector, route, or video).
	 * @param sessionFragmentId
	 *            Initial session fragment.
	 * @param primaryLapNumber
	 *            Primary lap to analyze in lap or sector mode, or <code>Integer.MAX_VALUE</code>
	 *            for the default.
	 * @param startTrapIndex
	 *            Starting trap index.
	 * @param finishTrapIndex
	 *            Finish trap index.
	 * @param videoFilename
	 *            Filename of the target video, or <code>null</code> for the default.
	 * @param timestamp
	 *            Initial timestamp for charting, or <code>Long.MAX_VALUE</code> to use the default.
	 * @param distance
	 *            Initial distance for charting, or <code>Long.MAX_VALUE</code> to use the default.
	 */
	private static void startAnalysis(FragmentActivity activity, LaunchOptions sessionMode, String sessionPath, ActivityMode mode, int sessionFragmentId, int primaryLapNumber, int startTrapIndex, int finishTrapIndex, String videoFilename, long timestamp, long distance) {
		// Only values other than the sentinels become extras, which onCreate's containsKey checks
		// rely on. Example: launchRouteAnalysis yields an intent with just "soMode", "sessionPath"
		// and "mode".
		Intent intent = new Intent(activity, AnalysisActivity.class);
		intent.putExtra("soMode", sessionMode.modeId);
		intent.putExtra("sessionPath", sessionPath);
		// Stored as the enum name so ActivityMode.valueOf in onCreate can read it back.
		intent.putExtra("mode", mode.toString());
		if (sessionFragmentId != Integer.MAX_VALUE) intent.putExtra("sessionFragmentId", sessionFragmentId);
		if (primaryLapNumber != Integer.MAX_VALUE) intent.putExtra("primaryLapNumber", primaryLapNumber);
		if (startTrapIndex != Integer.MAX_VALUE) intent.putExtra("startTrapIndex", startTrapIndex);
		if (finishTrapIndex != Integer.MAX_VALUE) intent.putExtra("finishTrapIndex", finishTrapIndex);
		if (videoFilename != null) intent.putExtra("videoFilename", videoFilename);
		if (timestamp != Long.MAX_VALUE) intent.putExtra("timestamp", timestamp);
		if (distance != Long.MAX_VALUE) intent.putExtra("distance", distance);
		activity.startActivity(intent);
	}
	
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.analyze, menu);
		Spinner spinner;
		Menu m = menu;
		switch (this.mode) {
		case Lap:
		case Sector:
			// Each spinner is the first child of its menu item's action view.
			spinner = (Spinner)((ViewGroup)m.findItem(R.id.menu_analyze_select_lap).getActionView()).getChildAt(0);
			populateSpinner(spinner, this.primaryLaps);
			spinner.setSelection(this.primaryLaps.indexOf(this.primaryLap));
			spinner.setOnItemSelectedListener(new LapSelectListener(this));
			// The comparison spinner appears only when the lap selector reports a comparison;
			// otherwise its item is hidden.
			if (this.lapSelector.hasComparison()) {
				// Comparison lap.
				spinner = (Spinner)((ViewGroup)m.findItem(R.id.menu_analyze_select_comparison_lap).getActionView()).getChildAt(0);
				populateSpinner(spinner, this.comparisonLaps);
				spinner.setSelection(this.comparisonLaps.indexOf(this.comparisonLap));
				spinner.setOnItemSelectedListener(new ComparisonSelectListener(this));
			} else m.findItem(R.id.menu_analyze_select_comparison_lap).setVisible(false);
			m.findItem(R.id.menu_analyze_select_video).setVisible(false);
			m.findItem(R.id.menu_analyze_select_fragment).setVisible(false);
			break;
		case Video:
		case Route:
			// Fragment picker.
			spinner = (Spinner)((ViewGroup)m.findItem(R.id.menu_analyze_select_fragment).getActionView()).getChildAt(0);
			// Fragment labels are added in sessionFragments order, so spinner positions match that
			// list's indexes.
			ArrayAdapter<String> fragmentAdapter = new ArrayAdapter<String>(this, R.layout.actionbar_spinner_item);
			fragmentAdapter.setDropDownViewResource(R.layout.actionbar_spinner_dropdown_item);
			for (AnalysisContext sessionFragment : this.sessionFragments) {
				AppComponents components = AppComponents.getInstance();
				String label = components.labels.formatFragment(sessionFragment.fragment);
				fragmentAdapter.add(label);
			}
			spinner.setAdapter(fragmentAdapter);
			spinner.setSelection(this.sessionFragments.indexOf(this.sessionFragment));
			spinner.setOnItemSelectedListener(new FragmentSelectListener(this));
			// The fragment picker shows only when there is more than one fragment to choose from.
			m.findItem(R.id.menu_analyze_select_fragment).setVisible(this.sessionFragments.size() > 1);
			if (this.mode == ActivityMode.Video) {
				spinner = (Spinner)((ViewGroup)m.findItem(R.id.menu_analyze_select_video).getActionView()).getChildAt(0);
				ArrayAdapter<String> videoAdapter = new ArrayAdapter<String>(this, R.layout.actionbar_spinner_item);
				videoAdapter.setDropDownViewResource(R.layout.actionbar_spinner_dropdown_item);
				// Falls back to the first entry when no entry's filename matches the current
				// video.
				int selectedVideoIndex = 0;
				String filename = null;
				for (int i = 0; i < this.videoEntries.size(); ++i) {
					VideoEntry entry = this.videoEntries.get(i);
					filename = entry.filename;
					videoAdapter.add(filename);
					if ((this.videoEntry != null) && (filename != null) && filename.equals(this.videoEntry.filename)) selectedVideoIndex = i;
				}
				spinner.setAdapter(videoAdapter);
				spinner.setSelection(selectedVideoIndex);
				spinner.setOnItemSelectedListener(new VideoSelectListener(this));
				// The video picker shows only when there is more than one video.
				m.findItem(R.id.menu_analyze_select_video).setVisible(this.videoEntries.size() > 1);
			} else m.findItem(R.id.menu_analyze_select_video).setVisible(false);
			m.findItem(R.id.menu_analyze_select_lap).setVisible(false);
			m.findItem(R.id.menu_analyze_select_comparison_lap).setVisible(false);
			break;
		}
		
		return true;
	}
	
	/**
	 * Selects a target session fragment.
	 * 
	 * @param sessionFragment
	 *            Target fragment.
	 * @param videoEntry
	 *            Video matching the fragment, or <code>null</code>.
	 */
	private void selectFragment(AnalysisContext sessionFragment, VideoEntry videoEntry) {
		// Same fragment counts as unchanged when both videos are null, when the new video is null
		// (the current one is kept), or when the new filename is null or equal. Only a new,
		// different video or a new fragment proceeds.
		if (sessionFragment == null) return;
		boolean unchanged = sessionFragment == this.sessionFragment;
			unchanged = unchanged && ((this.videoEntry != null) || (videoEntry == null));
			unchanged = unchanged && ((this.videoEntry == null) || (videoEntry == null) || (videoEntry.filename == null) || videoEntry.filename.equals(this.videoEntry.filename));
		if (unchanged) return;
		this.sessionFragment = sessionFragment;
		this.videoEntry = videoEntry;
		if (this.videoEntry != null) {
			// The entry is attached to the chosen fragment before seeking to its timestamp;
			// without a video the seek uses Long.MAX_VALUE.
			this.videoEntry.fragment = this.sessionFragment.fragment;
			this.session.seek(this.sessionFragment.fragment.mId, this.videoEntry.timestamp);
    	} else this.session.seek(this.sessionFragment.fragment.mId, Long.MAX_VALUE);
		// Overlays depend on the fragment, video and position, so they are reloaded after each
		// change.
		updateLapOverlay();
	}
	
	/**
	 * Changes the comparison lap.
	 * 
	 * @param comparisonLap
	 *            Target lap.
	 */
	private void setComparisonLap(Lap comparisonLap) {
		// Null and repeated laps are ignored; the comparison keeps the same trap bounds as the
		// primary lap.
		if (comparisonLap == null) return;
		if (comparisonLap == this.comparisonLap) return;
		this.comparisonLap = comparisonLap;
		this.lapSelector.selectComparison(this.comparisonLap, this.startTrap, this.finishTrap);
	}
	
	/**
	 * Change the primary lap.
	 * 
	 * @param primaryLap
	 *            Target lap.
	 */
	private void setPrimaryLap(Lap primaryLap) {
		if (primaryLap == null) return;
		if (primaryLap == this.primaryLap) return;
		this.primaryLap = primaryLap;
		// Reselects the lap within the current trap bounds, then reloads overlays for the new
		// page.
		this.session.selectLap(this.primaryLap, this.startTrap, this.finishTrap);
		updateLapOverlay();
	}
	
	private Subscription pendingLoad;
	
	/**
	 * Initiates loading of video overlay frames for the current analysis context.
	 */
	private void updateLapOverlay() {
		AnalysisPage page = this.session.page;
		// Without a page, request or loader, nothing happens and any earlier load keeps running.
		if ((page == null) || (page.request == null)) return;
		AnalysisLoader loader = AppComponents.getInstance().analysisLoader;
		if (loader == null) return;
		AnalysisRequest request = page.request;
		// Overlays are chosen from the video list, the current video, the page's fragment id and
		// its current position.
		ArrayList<VideoEntry> overlays = OverlayBuilder.build(this.videoEntries, this.videoEntry, request.pageSource.analysisContext.fragment.mId, request.pageSource.getPosition());
		// The previous load is cancelled and the request's listener cleared before a new load
		// starts, so stale results cannot arrive.
		if (this.pendingLoad != null) this.pendingLoad.unsubscribe();
		page.request.setListener(null);
		invalidateOptionsMenu();
		
		// An empty overlay list starts no load.
		if (overlays.size() > 0) {
			Observable source = loader.load(LifecycleProvider.of(this), overlays);
			// Deliver results on the main thread.
			Scheduler scheduler = Schedulers.mainThread();
			// Results are moved to the main thread because the callback updates the page and
			// views.
			ObserveOn observeOn = new ObserveOn<>(scheduler);
			Observable observable = new Observable<>(new ObservableLift(source, observeOn));
			LoadCallback callback = new LoadCallback(this, page);
			this.pendingLoad = observable.subscribe(new CallbackObserver(observable, callback));
		}
	}
	
	/**
	 * Adds items to the provided spinner from the given collection.
	 * 
	 * @param spinner
	 *            Spinner to update.
	 * @param items
	 *            Collection of items.
	 */
	private void populateSpinner(Spinner spinner, List<Lap> items) {
		// Labels are added in list order, so spinner positions equal list indexes used by
		// setSelection and the listeners.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.actionbar_spinner_item);
		adapter.setDropDownViewResource(R.layout.actionbar_spinner_dropdown_item);
		for (Lap item : items) {
			AppComponents components = AppComponents.getInstance();
			String label = components.labels.formatLap(item);
			adapter.add(label);
		}
		spinner.setAdapter(adapter);
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Route and video analysis return to the session screen; lap and sector analysis
			// return to the lap list.
			boolean route = (this.mode == ActivityMode.Route) || (this.mode == ActivityMode.Video);
			NavUtils.navigateUpTo(this, new Intent(this, route ? SessionActivity.class : LapListActivity.class));
			return true;
		case R.id.menu_analyze_settings:
			// Settings are opened for the page's session path, fragment id and mode.
			AnalysisSettingsActivity.launch(this, this.sessionMode, this.session.page.analysisContext.session.info.path, this.session.page.analysisContext.fragment.mId, this.mode);
			return true;
		case R.id.menu_about:
			AboutActivity.start(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// Same three calls as onResume, but with the changed key; this runs only between onResume
		// and onPause.
		AnalysisSettingsActivity.applyGraphSettings(this.session, this.mode, preferences, key);
		AnalysisSettingsActivity.applyComparisonSettings(this.lapSelector, preferences, key);
		AnalysisSettingsActivity.refreshDeviceChannels(this.session, preferences, key);
	}
}
