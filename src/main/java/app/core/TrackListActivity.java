/*
 * Shows tracks in a swipeable pager of tabs, whose tab list, menu actions and titles come from the
 * TrackTabsPresenter built in createPresenter. onCreate connects the pager adapter and page
 * indicator only when a presenter exists. On a fresh start it opens Nearby if the presenter's
 * doSelect is set, and MyTracks otherwise. Each page change deactivates the presenter's tab and
 * asks its tab selector to reload. This activity's reload rebuilds the options menu. The inner
 * adapter maps each tab position to a fragment and to a title read from the app preferences.
 */
package app.core;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.valrinia.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab view of my tracks, library tracks and nearby tracks.
 *
 */
public class TrackListActivity extends BaseActivity implements ViewPager.OnPageChangeListener, TrackTabsPresenter.TabSelector {

	private ViewPager viewPager;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getActionBar() != null) {
			// The up arrow shown here is handled by the android.R.id.home case in
			// onOptionsItemSelected.
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setContentView(R.layout.activity_tracklist);

		viewPager = findViewById(R.id.track_list_viewpager);
		final PageIndicator indicator = findViewById(R.id.track_list_pageindicator);

		assert viewPager != null;
		assert indicator != null;

		// Without a presenter the pager gets no adapter, since the adapter casts and reads the
		// presenter on every call.
		if (presenter != null) {
			final TrackPagerAdapter adapter = new TrackPagerAdapter(getFragmentManager());
			viewPager.setAdapter(adapter);
			indicator.setViewPager(viewPager);
			indicator.setOnPageChangeListener(this);

			// Only on first creation; after recreation the current page is not overridden here.
			if (savedInstanceState == null) {
				final TrackTabsPresenter tabsPresenter = (TrackTabsPresenter) presenter;
				viewPager.setCurrentItem(tabsPresenter.doSelect ? tabsPresenter.tabs.indexOf(TrackTabsPresenter.Tab.Nearby) : tabsPresenter.tabs.indexOf(TrackTabsPresenter.Tab.MyTracks));
			}
		}
	}

	@Override
	public final Presenter createPresenter(ViewTag navigator) {
		return new TrackTabsPresenter(AppSingleton.getInstance(), navigator, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (presenter != null) {
			final List<PopupMenus.PopupMenuItem> entries = new ArrayList<>();

			entries.add(new PopupMenus.PopupMenuItem(R.drawable.ic_add_white_24dp, R.string.menu_new_track, null, true, true, false, ((TrackTabsPresenter) presenter).newTrackAction()));
			entries.add(new PopupMenus.PopupMenuItem(R.drawable.ic_refresh_white_24dp, R.string.menu_refresh, null, true, true, false, ((TrackTabsPresenter) presenter).refreshAction()));

			PopupMenus.populateMenu(this, menu, 5, entries);

			return true;
		} else {
			// Returning false means no options menu is shown.
			return false;
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case android.R.id.home:
				// In selection mode the activity simply finishes and returns to its caller;
				// otherwise up navigation goes to this activity's declared parent.
				if (((TrackTabsPresenter) presenter).doSelect) {
					finish();
				} else {
					NavUtils.navigateUpFromSameTask(this);
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public final void onPageSelected(final int position) {
		if (presenter != null) {
			final TrackTabsPresenter tabsPresenter = (TrackTabsPresenter) presenter;
			// The new position is not used; the presenter is told its tab is inactive and the
			// selector reloads.
			tabsPresenter.setTabActive(false);

			tabsPresenter.tabSelector.reload();
		}
	}

	@Override
	public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
	}

	@Override
	public final void onPageScrollStateChanged(final int state) {
	}

	@Override
	public final void reload() {
		// Invalidating the menu makes onCreateOptionsMenu run again, rebuilding the new-track and
		// refresh entries.
		invalidateOptionsMenu();
	}

	@Override
	public final int getTabIndex() {
		// The pager's current index, which is also an index into the presenter's tabs list.
		return viewPager.getCurrentItem();
	}

	public final class TrackPagerAdapter extends PageFragmentAdapter {
		/**
		 * Holds the outer activity so that each call reads its presenter at call time.
		 */
		private TrackListActivity activity;

		public TrackPagerAdapter(final android.app.FragmentManager fragmentManager) {
			super(fragmentManager);
			activity = TrackListActivity.this;
		}

		@Override
		public final int getCount() {
			// The page count follows the size of the presenter's tab list.
			return ((TrackTabsPresenter) activity.presenter).tabs.size();
		}

		@Override
		public final Fragment createFragment(final int position) {
			final TrackTabsPresenter.Tab tab = ((TrackTabsPresenter) activity.presenter).tabs.get(position);

			FragmentResultDispatcher fragment = null;

			// A Tab value not covered by these three cases leaves fragment null, and null is
			// returned.
			switch (tab) {
				case MyTracks:
					fragment = new MyTracksFragment();
					break;

				case Library:
					fragment = new TrackListLibraryFragment();
					break;

				case Nearby:
					fragment = new NearbyTrackListFragment();
					break;
			}

			return fragment;
		}

		@Override
		public final CharSequence getPageTitle(final int position) {
			final TrackTabsPresenter presenter = (TrackTabsPresenter) activity.presenter;
			final TrackTabsPresenter.Tab tab = ((TrackTabsPresenter) activity.presenter).tabs.get(position);

			String title = null;

			// Each tab's title is read from the app preferences with its own key, defaulting to an
			// empty string.
			switch (tab) {
				case MyTracks:
					title = presenter.app.getPrefs().getString(10, 2201, "");
					break;
				case Library:
					title = presenter.app.getPrefs().getString(10, 2202, "");
					break;
				case Nearby:
					title = presenter.app.getPrefs().getString(10, 2203, "");
					break;
			}

			return title;
		}
	}
}
