/*
 * Builds the home screen: onCreate inflates the layout, wires each button to a click object
 * created from the HomePresenter, logs two start events and attaches a campaign fragment once. The
 * presenter is created in createPresenter and is given this activity as its
 * HomePresenter.RefreshListener. onRefresh then switches between the progress and main layouts,
 * and between the upgrade and campaign areas, from presenter fields. onCreate returns early when
 * there is no presenter, and any throwable raised during setup is rethrown unchecked through
 * rethrow.
 */
package com.valrinia.app.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.valrinia.pro.R;

import java.util.ArrayList;
import java.util.List;

import app.core.PopupMenus;
import app.core.AppContext;
import app.core.ViewTag;
import app.core.AppSingleton;
import app.core.BaseActivity;
import app.core.EditorPage;
import app.core.ByteUtils;
import app.core.CampaignFragment;
import app.core.ClassLoaderHelper;
import app.core.EventLogger;
import app.core.KeyValueStore;
import app.core.HomePresenter;
import app.core.ViewBinder;
import app.core.ClickListenerAdapter;

/** Main activity. */
public class MainActivity
	extends BaseActivity<HomePresenter>
	implements HomePresenter.RefreshListener {
	
	/**
	 * Shown instead of mainLayout until the presenter reports both appStartDone and a ready
	 * navigator; onRefresh always sets the two to opposite visibilities.
	 */
	private View progressLayout;
	private View upgradeLayout;
	private View upgradeButton;
	private TextView recommendedButton;
	private View mainLayout;
	/**
	 * Container for the campaign fragment, shown only when presenter.isHidden is true, which is
	 * the reverse of upgradeLayout.
	 */
	private View campaignLayout;

	public MainActivity() {
		super(true);
	}
	
// ======= INTERFACE =======

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// All setup, including the reflective calls below that can throw any Throwable, sits in
		// one try so every failure reaches rethrow and leaves unchecked.
		try {
			super.onCreate(savedInstanceState);
			
			if (getActionBar() != null) {
				getActionBar().setDisplayHomeAsUpEnabled(false);
			}

			setContentView(R.layout.activity_main);
			
			// Without a presenter no views are looked up and no listeners are registered, so the
			// view fields stay null; onCreateOptionsMenu also builds nothing in that case.
			if (presenter == null) {
				return;
			}
			
			// Set version text
			((TextView)findViewById(R.id.main_version)).setText(presenter.appContext.getLocaleFormatter().getAppVersion());

			// Get views
			upgradeLayout = findViewById(R.id.main_upgrade_layout);
			campaignLayout = findViewById(R.id.campaign_layout);
			upgradeButton = findViewById(R.id.main_upgrade_button);
			recommendedButton = (TextView)findViewById(R.id.main_recommended_button);
			recommendedButton.setText(ByteUtils.Formatter.format(getString(R.string.main_recommended)));
			View startButton = findViewById(R.id.main_start_button);
			View sessionListButton = findViewById(R.id.main_session_list_button);
			View trackListButton = findViewById(R.id.main_track_list_button);
			
			// Register listeners
			upgradeButton.setOnClickListener(new ClickListenerAdapter(presenter.new UpgradeClick()));
			recommendedButton.setOnClickListener(new ClickListenerAdapter(presenter.new RecommendedClick()));
			// Start, session list and track list each use one click object for both the listener
			// and ViewBinder.bind, so both refer to the same instance.
			HomePresenter.StartClick startClick = presenter.new StartClick();
			startButton.setOnClickListener(new ClickListenerAdapter(startClick));
			ViewBinder.bind(startButton, startClick);
			HomePresenter.SessionListClick sessionListClick = presenter.new SessionListClick();
			sessionListButton.setOnClickListener(new ClickListenerAdapter(sessionListClick));
			ViewBinder.bind(sessionListButton, sessionListClick);
			HomePresenter.TrackListClick trackListClick = presenter.new TrackListClick();
			trackListButton.setOnClickListener(new ClickListenerAdapter(trackListClick));
			ViewBinder.bind(trackListButton, trackListClick);
			
			// Get views required for the layout
			mainLayout = findViewById(R.id.main_layout);
			progressLayout = findViewById(R.id.progress_layout);
			
			// Log app start event
			android.app.FragmentManager appStartStore = getFragmentManager();
			AppContext appStartContext = presenter.appContext;
			// The event parameters are built reflectively: the static field aCp is read from a
			// class resolved by ClassLoaderHelper, then passed with the app context to a static
			// method of a second resolved class, which returns the KeyValueStore.
			Object appStartType = ((Class) ClassLoaderHelper.loadClass(268, 7, '\0')).getField("aCp").get(null);
			KeyValueStore appStartParameters;
			try {
				appStartParameters = (KeyValueStore) ((Class) ClassLoaderHelper.loadClass(209, 4, '\u1ff7'))
						.getMethod("\u02cf", AppContext.class, (Class) ClassLoaderHelper.loadClass(268, 7, '\0'))
						.invoke(null, new Object[]{appStartContext, appStartType});
			} catch (Throwable e) {
				// A reflective invoke wraps the target's exception, so the cause is rethrown when
				// there is one to surface the real failure; otherwise the throwable itself
				// propagates.
				Throwable cause = e.getCause();
				if (cause != null) {
					throw cause;
				}
				throw e;
			}
			EventLogger.log(appStartStore, "appStart", appStartParameters);

			// Log session start event
			android.app.FragmentManager sessionStartStore = getFragmentManager();
			AppContext sessionStartContext = presenter.appContext;
			// Same lookup as the app start event but with the field aCr, and the result is logged
			// as sessionStart.
			Object sessionStartType = ((Class) ClassLoaderHelper.loadClass(268, 7, '\0')).getField("aCr").get(null);
			KeyValueStore sessionStartParameters;
			try {
				sessionStartParameters = (KeyValueStore) ((Class) ClassLoaderHelper.loadClass(209, 4, '\u1ff7'))
						.getMethod("\u02cf", AppContext.class, (Class) ClassLoaderHelper.loadClass(268, 7, '\0'))
						.invoke(null, new Object[]{sessionStartContext, sessionStartType});
			} catch (Throwable e) {
				Throwable cause = e.getCause();
				if (cause != null) {
					throw cause;
				}
				throw e;
			}
			EventLogger.log(sessionStartStore, "sessionStart", sessionStartParameters);
			
			// Create campaign fragment only if not already created
			android.app.FragmentManager fragmentStore = getFragmentManager();
			// Looking up the tag first avoids adding a second campaign fragment when the activity
			// is recreated and the FragmentManager has already restored the earlier one.
			CampaignFragment f = (CampaignFragment)fragmentStore.findFragmentByTag("campaign");
			if (f == null) {
				f = new CampaignFragment();
				Bundle args = new Bundle();
				args.putBoolean("hasUpgradesButton", true);
				f.setArguments(args);
				fragmentStore
					.beginTransaction()
					.add(R.id.campaign_layout, f, "campaign")
					.commit();
			}
		} catch (Throwable throwable) {
			// rethrow never returns; writing throw here only satisfies the compiler's flow
			// analysis.
			throw rethrow(throwable);
		}
	}

	@Override
	public final void onRefresh() {
		// Both conditions must hold to show the main layout: with appStartDone true but the
		// navigator not ready, progress is VISIBLE and main is INVISIBLE.
		progressLayout.setVisibility(presenter.appStartDone && presenter.navigator.isReady() ? View.INVISIBLE : View.VISIBLE);
		mainLayout.setVisibility(presenter.appStartDone && presenter.navigator.isReady() ? View.VISIBLE : View.INVISIBLE);
		upgradeLayout.setVisibility(presenter.isHidden ? View.GONE : View.VISIBLE);
		campaignLayout.setVisibility(presenter.isHidden ? View.VISIBLE : View.GONE);
		// The upgrade and recommended buttons are rebound with new click objects on each refresh,
		// unlike the three buttons bound once in onCreate.
		ViewBinder.bind(upgradeButton, presenter.new UpgradeClick());
		ViewBinder.bind(recommendedButton, presenter.new RecommendedClick());
		// Asks the framework to rebuild the options menu, which runs onCreateOptionsMenu again.
		invalidateOptionsMenu();
	}
	
	@Override
	public final EditorPage createPresenter(ViewTag navigator) {
		return new HomePresenter(AppSingleton.getInstance(), navigator, this);
	}

// ======= MENU =======

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false while the presenter is null keeps the options menu from being shown.
		boolean retValue = false;
		if (presenter != null) {
			List<PopupMenus.PopupMenuItem> menuEntries = new ArrayList<PopupMenus.PopupMenuItem>();
			menuEntries.add(new PopupMenus.PopupMenuItem(R.drawable.ic_settings_white_24dp, R.string.menu_settings, null, true, true, false, presenter.new SettingsClick()));
			menuEntries.add(new PopupMenus.PopupMenuItem(R.drawable.ic_info_white_24dp, R.string.menu_about, null, true, false, false, presenter.new AboutClick()));
			menuEntries.add(new PopupMenus.PopupMenuItem(R.drawable.ic_file_download_white_24dp, R.string.menu_import, null, true, false, false, presenter.new ImportClick()));
			menuEntries.add(new PopupMenus.PopupMenuItem(R.drawable.backup_white_24dp, R.string.menu_backup, null, true, false, false, presenter.new BackupClick()));
			PopupMenus.populateMenu(this, menu, 2, menuEntries);
			retValue = true;
		}
		return retValue;
	}

// ======= PRIVATE =======

	// Rethrows a checked throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// At the call sites T is inferred as RuntimeException, so the unchecked cast lets any
		// checked throwable pass through without a throws clause.
		throw (T) thrown;
	}
}
