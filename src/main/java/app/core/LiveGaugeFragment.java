/*
 * Fragment that shows a gauge list, a child track widget and two floating buttons, all driven by
 * the LiveTimerScreen presenter that createPresenter builds. onActivityCreated wires the list and
 * the buttons to that presenter. refresh decides whether the track is visible, rebinds the button
 * actions and fades the buttons while the presenter is loading. pause opens a contextual action
 * mode for layout editing and resume closes it, and a shared finished flag limits pauseUpdates to
 * one call per mode. Clicking a widget item opens a popup with four timer modes.
 */
package app.core;

import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.valrinia.pro.R;

import java.util.ArrayList;
import java.util.List;

public final class LiveGaugeFragment extends CoFragment implements TimerWidgetBase.WidgetListener {
   private DrawerListView gaugeLayout;
   private View trackContainer;
   private ImageButton editButton;
   /**
    * True once the buttons have been faded out for loading, so refresh starts a fade only when the
    * loading state flips.
    */
   private boolean buttonsFaded;
   private ImageButton selectButton;
   /**
    * Callback of the action mode opened by pause, kept so resume can check and set its finished
    * flag.
    */
   private EditMenuCallback editMenuCallback;
   /**
    * Package-visible so EditMenuCallback can clear it when the mode is destroyed; non-null means
    * an edit mode is open.
    */
   ActionMode actionMode;

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
      View view = inflater.inflate(R.layout.fragment_live_gauge_layout, container, false);
      this.gaugeLayout = (DrawerListView) view.findViewById(R.id.gauge_layout);
      this.trackContainer = view.findViewById(R.id.track_container);
      this.editButton = (ImageButton) view.findViewById(R.id.edit_button);
      this.selectButton = (ImageButton) view.findViewById(R.id.select_button);
      // Adds the track widget only when the container holds none yet, because after re-creation
      // the child fragment manager restores the earlier one and a second add would stack two
      // widgets.
      if (this.getChildFragmentManager().findFragmentById(R.id.track_container) == null) {
         TrackWidgetFragment trackWidget = new TrackWidgetFragment();
         this.getChildFragmentManager().beginTransaction().add(R.id.track_container, trackWidget).commit();
      }

      return view;
   }

   @Override
   public final void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      EditorPage presenter = this.presenter;
      // With no presenter attached, the list gets no delegate and the buttons get no background or
      // click listener here.
      if (presenter != null) {
         LiveTimerScreen timerScreen = (LiveTimerScreen) presenter;
         this.gaugeLayout.setDelegate(timerScreen.channelProvider);
         this.editButton.setBackgroundDrawable(DrawableFactory.createOvalStateDrawable(this.getResources().getColor(R.color.live_floating_button), false));
         ImageButton button = this.editButton;
         LiveTimerScreen screen = (LiveTimerScreen) this.presenter;
         button.setOnClickListener(new ClickListenerAdapter(new EditLayoutAction(screen)));
         this.selectButton.setBackgroundDrawable(DrawableFactory.createOvalStateDrawable(this.getResources().getColor(R.color.live_floating_button), false));
         button = this.selectButton;
         screen = (LiveTimerScreen) this.presenter;
         button.setOnClickListener(new ClickListenerAdapter(new ConfigureAction(screen)));
      }

   }

   @Override
   public final EditorPage createPresenter(final ViewTag navigator, final EditorPage parent) {
      return new LiveTimerScreen((Environment2) parent, navigator, this);
   }

   @Override
   public final void save() {
      this.gaugeLayout.updateEditMode();
   }

   @Override
   public final void load() {
      this.gaugeLayout.updateViews();
   }

   @Override
   public final void refresh() {
      View container = this.trackContainer;
      LiveTimerScreen screen = (LiveTimerScreen) this.presenter;
      int showTrack;
      // The track view is shown only outside edit mode while the trap line is incomplete
      if (!screen.channelProvider.active && screen.source != null) {
         TrapLine line = screen.source.selector.trapLine;
         // Example: a line that has both a primary and a secondary trap gives 0 and hides the
         // track, while a null line or one missing either trap gives 1.
         showTrack = line != null && line.hasPrimaryTrap() && line.hasSecondaryTrap() ? 0 : 1;
      } else {
         showTrack = 0;
      }

      // 0 and 8 are View.VISIBLE and View.GONE, so a hidden track also gives up its layout space.
      container.setVisibility(showTrack != 0 ? 0 : 8);
      ImageButton button = this.editButton;
      screen = (LiveTimerScreen) this.presenter;
      // The same two action types used for the click listeners are bound again on every refresh,
      // each built on the current presenter.
      ViewBinder.bind(button, new EditLayoutAction(screen));
      button = this.selectButton;
      screen = (LiveTimerScreen) this.presenter;
      ViewBinder.bind(button, new ConfigureAction(screen));
      boolean loading = ((LiveTimerScreen) this.presenter).isLoading();
      // Loading while the buttons are visible fades both to alpha 0 over 500 ms, and not loading
      // while they are faded brings them back to 1; further calls in the same state start no
      // animation.
      if (!this.buttonsFaded && loading) {
         this.editButton.animate().alpha(0.0F).setDuration(500L).start();
         this.selectButton.animate().alpha(0.0F).setDuration(500L).start();
         this.buttonsFaded = true;
      } else if (this.buttonsFaded && !loading) {
         this.editButton.animate().alpha(1.0F).setDuration(500L).start();
         this.selectButton.animate().alpha(1.0F).setDuration(500L).start();
         this.buttonsFaded = false;
      }
   }

   @Override
   public final void pause() {
      // Stops a second pause from opening another mode while one is already showing.
      if (this.actionMode == null) {
         this.editMenuCallback = new EditMenuCallback();
         this.actionMode = this.getActivity().startActionMode(this.editMenuCallback);
      }
   }

   @Override
   public final void resume() {
      if (this.actionMode != null) {
         // pauseUpdates runs here only if onDestroyActionMode has not already called it, and
         // setting finished first makes the destroy callback fired by finish() below skip it; if
         // the callback is null, the mode stays open.
         if (this.editMenuCallback != null) {
            EditMenuCallback callback = this.editMenuCallback;
            if (!callback.finished) {
               callback.finished = true;
               ((LiveTimerScreen) this.presenter).pauseUpdates();
            }
            this.actionMode.finish();
            // Clearing both references lets the next pause start a fresh mode.
            this.actionMode = null;
            this.editMenuCallback = null;
         }
      }
   }

   @Override
   public final void onItemClick(Object item) {
      // The clicked item is cast to View to anchor the popup, and its four entries pass modes 0 to
      // 3 to TimerModeItem in the order modern, modern with gauges, classic, custom.
      List<PopupMenus.PopupMenuItem> items = new ArrayList<>();
      LiveTimerScreen screen = (LiveTimerScreen) this.presenter;
      items.add(new PopupMenus.PopupMenuItem(0, R.string.live_timer_selection_modern, null, false, false, false, new TimerModeItem(screen, 0)));
      screen = (LiveTimerScreen) this.presenter;
      items.add(new PopupMenus.PopupMenuItem(0, R.string.live_timer_selection_modern_with_gauges, null, false, false, false, new TimerModeItem(screen, 1)));
      screen = (LiveTimerScreen) this.presenter;
      items.add(new PopupMenus.PopupMenuItem(0, R.string.live_timer_selection_classic, null, false, false, false, new TimerModeItem(screen, 2)));
      screen = (LiveTimerScreen) this.presenter;
      items.add(new PopupMenus.PopupMenuItem(0, R.string.live_timer_selection_custom, null, false, false, false, new TimerModeItem(screen, 3)));
      PopupMenus.showMenu(this.getContext(), (View) item, items, true, null);
   }

   /**
    * Action mode callback for layout editing; finished records whether pauseUpdates has already
    * been sent for this mode.
    */
   final class EditMenuCallback implements ActionMode.Callback {
      boolean finished;

      @Override
      public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
         mode.setTitle(R.string.live_edit_layout_title);
         return true;
      }

      @Override
      public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
         // The menu is cleared and rebuilt on every prepare, so it holds only the layout entry
         // backed by a ChannelSpinner on the current presenter.
         menu.clear();
         List<PopupMenus.PopupMenuItem> items = new ArrayList<>();
         LiveTimerScreen screen = (LiveTimerScreen) LiveGaugeFragment.this.presenter;
         ChannelSpinner layoutItem = new ChannelSpinner(screen);
         items.add(new PopupMenus.PopupMenuItem(R.drawable.grid_white_24dp, R.string.menu_layout, null, true, true, false, layoutItem));
         PopupMenus.populateMenu(LiveGaugeFragment.this.getActivity(), menu, Integer.MAX_VALUE, items);
         return true;
      }

      @Override
      public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
         // Returning false reports the click as not handled here.
         return false;
      }

      @Override
      public final void onDestroyActionMode(ActionMode mode) {
         // Clearing the fragment's reference lets a later pause open a new mode; editMenuCallback
         // is left set until resume or the next pause replaces it.
         LiveGaugeFragment.this.actionMode = null;
         if (!this.finished) {
            this.finished = true;
            ((LiveTimerScreen) LiveGaugeFragment.this.presenter).pauseUpdates();
         }

      }
   }
}
