/*
 * Runs the overlay editor screen, with a video preview fragment above a RecyclerView that lists
 * the cluster's gauges plus one trailing row for adding a gauge. The ClusterPresenter built in
 * createPresenter owns the gauge list. The activity implements that presenter's listener callbacks
 * and turns each one into the matching RecyclerView notification, which makes rows rebind. On each
 * bind the adapter creates an ItemEditor for the row's gauge and wires the row's controls to
 * ItemEditor actions, then ItemViewHolder.onChanged refreshes labels, visibility and control
 * values from that gauge. Leaving through the handled options item or the back button releases the
 * cluster before the activity closes.
 */
package app.core;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.valrinia.pro.R;

import java.util.ArrayList;

public class EditOverlayActivity extends BaseActivity implements ClusterPresenter.ClusterListener {
   private ItemAdapter adapter;
   /**
    * Wraps the activity in the Theme_ValriNia style; onEdit shows its popup menus through this
    * context rather than the activity itself.
    */
   private Context themedContext;
   private RecyclerView recyclerView;
   /**
    * Created in onCreate and used only to post the delayed scroll in onItemChanged.
    */
   private Handler handler;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Must run first: the steps below cast this.presenter to ClusterPresenter and read it, so it
      // has to be set by the time this returns.
      super.onCreate(savedInstanceState);
      // The no-argument Handler binds to the calling thread's Looper, here the main thread, so
      // posted scrolls run on the UI thread.
      this.handler = new Handler();
      this.themedContext = new ContextThemeWrapper(this, R.style.Theme_ValriNia);
      this.setContentView(R.layout.activity_edit_overlay);
      if (this.getActionBar() != null) {
         this.getActionBar().setDisplayHomeAsUpEnabled(true);
      }

      // After a recreation the FragmentManager restores the existing fragment itself, so a new
      // VideoFragment is added only when none is present; otherwise the preview would be stacked
      // twice.
      if (this.getFragmentManager().findFragmentById(R.id.video_container) == null) {
         android.app.FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
         // buildState may return null; the fragment then gets an arguments Bundle with no
         // "coState" entry.
         SavedStates.CoState state = (SavedStates.CoState) VideoPresenter.buildState(((ClusterPresenter) this.presenter).appContext, false, false, true);
         VideoFragment fragment = new VideoFragment();
         Bundle arguments = new Bundle();
         if (state != null) {
            arguments.putBundle("coState", state.bundle);
         }

         fragment.setArguments(arguments);
         transaction.add(R.id.video_container, fragment);
         transaction.commit();
      }

      // The adapter reads the presenter's gauge list directly, so it is created only after the
      // presenter exists.
      this.adapter = new ItemAdapter(this);
      this.recyclerView = (RecyclerView) this.findViewById(R.id.list);
      this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
      this.recyclerView.setAdapter(this.adapter);
   }

   @Override
   public final EditorPage createPresenter(ViewTag host) {
      // Passing this activity as the listener routes the presenter's onDataRefreshed/onItem*
      // callbacks to the adapter notifications below.
      return new ClusterPresenter(AppSingleton.getInstance(), host, VideoEncoder.isKitKatOrLater(), this);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      switch(item.getItemId()) {
         // This item id releases the cluster before finishing, matching onBackPressed; every other
         // id falls through to the base class.
         case 16908332:
            ((ClusterPresenter) this.presenter).releaseCluster();
            this.finish();
            break;
         default:
            handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   @Override
   public void onBackPressed() {
      // The presenter may be null here, so the release is guarded; the back navigation itself
      // always proceeds.
      if ((ClusterPresenter) this.presenter != null) {
         ((ClusterPresenter) this.presenter).releaseCluster();
      }

      super.onBackPressed();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      boolean created;
      if ((ClusterPresenter) this.presenter != null) {
         created = true;
      } else {
         created = false;
      }

      // Returning false tells Android not to show the options menu, which happens whenever there
      // is no presenter yet.
      if (created) {
         ArrayList<PopupMenus.PopupMenuItem> entries = new ArrayList();
         ClusterPresenter clusterPresenter = (ClusterPresenter) this.presenter;
         ClusterChoiceField firstAction = new ClusterChoiceField(clusterPresenter);
         // The first entry has no icon or title resource (both 0) and carries a ClusterChoiceField
         // as its action.
         entries.add(new PopupMenus.PopupMenuItem(0, 0, null, true, true, true, firstAction));
         clusterPresenter = (ClusterPresenter) this.presenter;
         ResetClusterAction resetAction = new ResetClusterAction(clusterPresenter);
         entries.add(new PopupMenus.PopupMenuItem(R.drawable.ic_clear_white_24dp, R.string.menu_reset_to_defaults, null, true, true, false, resetAction));
         // Both entries act on the same presenter instance, read from this.presenter.
         PopupMenus.populateMenu(this, menu, 5, entries);
      }

      return created;
   }

   @Override
   public final void onDataRefreshed() {
      // Rebinds every row, including the trailing add row, for changes that the presenter does not
      // report per item.
      this.adapter.notifyDataSetChanged();
   }

   @Override
   public final void onItemSelected(int position) {
      // Reports exactly one row inserted at position, so the rows after it shift down by one.
      this.adapter.notifyItemRangeInserted(position, 1);
   }

   @Override
   public final void onItemMoved(int fromPosition, int toPosition) {
      this.adapter.notifyItemMoved(fromPosition, toPosition);
   }

   @Override
   public final void onItemRemoved(int position) {
      this.adapter.notifyItemRangeRemoved(position, 1);
   }

   @Override
   public final void onItemChanged(final int previousPosition, final int position) {
      // A negative position means "no row"; for example onItemChanged(-1, 2) refreshes only row 2
      // and then scrolls to it.
      if (previousPosition >= 0) {
         this.adapter.notifyItemRangeChanged(previousPosition, 1);
      }

      if (position >= 0) {
         this.adapter.notifyItemRangeChanged(position, 1);
         // The scroll is posted on the handler to run about 10 ms later, after this call and the
         // change notification above have returned.
         this.handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
               EditOverlayActivity.this.recyclerView.smoothScrollToPosition(position);
            }
         }, 10L);
      }

   }

   /**
    * Maps adapter positions onto the gauge list: positions 0..n-1 are gauges and position n is the
    * add row.
    */
   final class ItemAdapter extends RecyclerView.Adapter {
      private EditOverlayActivity activity;
      private final LayoutInflater inflater;

      public ItemAdapter(Context context) {
         super();
         this.activity = EditOverlayActivity.this;
         this.inflater = LayoutInflater.from(context);
      }

      @Override
      public final int getItemCount() {
         // One extra row for the add button; with 3 gauges this returns 4.
         return ((ClusterPresenter) this.activity.presenter).clusterList.gauges.size() + 1;
      }

      @Override
      public final int getItemViewType(int position) {
         // With 3 gauges, positions 0 to 2 give type 0 (gauge row) and position 3 gives type 1
         // (add row).
         return position < ((ClusterPresenter) this.activity.presenter).clusterList.gauges.size() ? 0 : 1;
      }

      @Override
      public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         ItemViewHolder holder;
         switch (viewType) {
            case 0:
               // The view type is stored in the holder so that its constructor and onChanged know
               // which set of views exists.
               holder = EditOverlayActivity.this.new ItemViewHolder(this.inflater.inflate(R.layout.view_edit_overlay_gauge_item, parent, false), viewType);
               break;
            case 1:
               holder = EditOverlayActivity.this.new ItemViewHolder(this.inflater.inflate(R.layout.view_edit_overlay_add_item, parent, false), viewType);
               break;
            default:
               // getItemViewType only produces 0 or 1, so this branch is never reached from this
               // adapter.
               holder = null;
         }

         return holder;
      }

      @Override
      public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
         ItemViewHolder holder = (ItemViewHolder) viewHolder;
         ClusterPresenter clusterPresenter = (ClusterPresenter) this.activity.presenter;
         // A new ItemEditor is built on every bind; it gets a null gauge for the add row, and
         // replacing holder.presenter makes a recycled holder act on its current gauge.
         ItemEditor editor = new ItemEditor(clusterPresenter, clusterPresenter.fragmentInfo, clusterPresenter.sessionLoader, clusterPresenter.clusterList, position < clusterPresenter.clusterList.gauges.size() ? clusterPresenter.clusterList.gauges.get(position) : null, holder);
         holder.presenter = editor;
         if (holder.viewType == 0) {
            View view = holder.overflowButton;
            ItemEditor.OverflowAction overflowListener = new ItemEditor.OverflowAction(editor);
            view.setOnClickListener(new ClickListenerAdapter(overflowListener));
            view = holder.titleLayout;
            ItemEditor.SelectAction titleListener = new ItemEditor.SelectAction(editor);
            view.setOnClickListener(new ClickListenerAdapter(titleListener));
            CheckBox checkBox = holder.enabledCheckBox;
            ItemEditor.EnabledToggle enabledListener = new ItemEditor.EnabledToggle(editor);
            checkBox.setOnCheckedChangeListener(new CheckedListenerAdapter(enabledListener));
            checkBox = holder.analogCheckBox;
            ItemEditor.AnalogToggle analogListener = new ItemEditor.AnalogToggle(editor);
            checkBox.setOnCheckedChangeListener(new CheckedListenerAdapter(analogListener));
            checkBox = holder.timerComparisonCheckBox;
            // Each timer check box gets its own TimerModeToggle, and the number passed picks which
            // timer mode that box controls.
            ItemEditor.TimerModeToggle timerListener = new ItemEditor.TimerModeToggle(editor, 3);
            checkBox.setOnCheckedChangeListener(new CheckedListenerAdapter(timerListener));
            checkBox = holder.timerPreviousCheckBox;
            timerListener = new ItemEditor.TimerModeToggle(editor, 4);
            checkBox.setOnCheckedChangeListener(new CheckedListenerAdapter(timerListener));
            checkBox = holder.timerCurrentCheckBox;
            timerListener = new ItemEditor.TimerModeToggle(editor, 1);
            checkBox.setOnCheckedChangeListener(new CheckedListenerAdapter(timerListener));
            checkBox = holder.timerDeltaTimeCheckBox;
            timerListener = new ItemEditor.TimerModeToggle(editor, 2);
            checkBox.setOnCheckedChangeListener(new CheckedListenerAdapter(timerListener));
            checkBox = holder.timerDeltaSpeedCheckBox;
            timerListener = new ItemEditor.TimerModeToggle(editor, 5);
            checkBox.setOnCheckedChangeListener(new CheckedListenerAdapter(timerListener));
            SeekBar seekBar = holder.sizeSeekBar;
            ItemEditor.SizeSlider sizeListener = new ItemEditor.SizeSlider(editor);
            seekBar.setOnSeekBarChangeListener(new SeekBarListener(sizeListener));
            seekBar = holder.alphaSeekBar;
            ItemEditor.AlphaSlider alphaListener = new ItemEditor.AlphaSlider(editor);
            seekBar.setOnSeekBarChangeListener(new SeekBarListener(alphaListener));
            Spinner spinner = holder.positionSpinner;
            ItemEditor.PositionChoice positionListener = new ItemEditor.PositionChoice(editor);
            // SpinnerBinder installs the spinner's adapter and selection listener, using the given
            // item layout for its entries.
            SpinnerBinder.setupSpinner(EditOverlayActivity.this, spinner, positionListener, R.layout.view_form_spinner_item);
            spinner = holder.deviceSpinner;
            ItemEditor.DeviceChoice deviceListener = new ItemEditor.DeviceChoice(editor);
            SpinnerBinder.setupSpinner(EditOverlayActivity.this, spinner, deviceListener, R.layout.view_form_spinner_item);
            checkBox = holder.scaleCheckBox;
            ItemEditor.ScaleToggle scaleListener = new ItemEditor.ScaleToggle(editor);
            checkBox.setOnCheckedChangeListener(new CheckedListenerAdapter(scaleListener));
            checkBox = holder.flipHorizontallyCheckBox;
            ItemEditor.FlipToggle flipListener = new ItemEditor.FlipToggle(editor);
            checkBox.setOnCheckedChangeListener(new CheckedListenerAdapter(flipListener));
         } else {
            // The add row has only the add button, so only that listener is wired.
            View view = holder.addButton;
            ItemEditor.AddAction addListener = new ItemEditor.AddAction(editor);
            view.setOnClickListener(new ClickListenerAdapter(addListener));
         }

         // Pushes the gauge's current state into the controls that were just wired, so a recycled
         // row shows the new gauge's values.
         holder.onChanged();
      }
   }

   /**
    * Implements ItemEditor.Listener so its editor can request a refresh (onChanged) or the per-row
    * menu (onEdit). Only the fields for its view type are looked up; the rest stay null, for
    * example addButton on a gauge row or every gauge control on the add row.
    */
   final class ItemViewHolder extends RecyclerView.ViewHolder implements ItemEditor.Listener {
      CheckBox analogCheckBox;
      View addButton;
      SeekBar alphaSeekBar;
      private TextView alphaTitle;
      CheckBox enabledCheckBox;
      private View channelLayout;
      private Spinner channelSpinner;
      Spinner positionSpinner;
      /**
       * Replaced on each bind; onChanged and onEdit always read the gauge through this editor.
       */
      ItemEditor presenter;
      final int viewType;
      private TextView sizeTitle;
      SeekBar sizeSeekBar;
      CheckBox timerComparisonCheckBox;
      CheckBox timerCurrentCheckBox;
      CheckBox timerDeltaSpeedCheckBox;
      CheckBox timerDeltaTimeCheckBox;
      CheckBox timerPreviousCheckBox;
      private View timerLayout1;
      private View timerLayout2;
      private View timerLayout3;
      private View editorLayout;
      private TextView titleText;
      View overflowButton;
      View titleLayout;
      private View deviceLayout;
      Spinner deviceSpinner;
      CheckBox scaleCheckBox;
      CheckBox flipHorizontallyCheckBox;

      public ItemViewHolder(View view, int viewType) {
         super(view);
         this.viewType = viewType;
         // Type 0 inflates the gauge item layout and type 1 the add item layout, so the lookups
         // must match the view type passed from onCreateViewHolder.
         if (viewType == 0) {
            this.titleText = (TextView) view.findViewById(R.id.title_text);
            this.editorLayout = view.findViewById(R.id.editor_layout);
            this.titleLayout = view.findViewById(R.id.title_layout);
            this.timerLayout1 = view.findViewById(R.id.timer_checkbox_layout_1);
            this.timerLayout2 = view.findViewById(R.id.timer_checkbox_layout_2);
            this.timerLayout3 = view.findViewById(R.id.timer_checkbox_layout_3);
            this.enabledCheckBox = (CheckBox) view.findViewById(R.id.enabled_checkbox);
            this.analogCheckBox = (CheckBox) view.findViewById(R.id.analog_checkbox);
            this.timerComparisonCheckBox = (CheckBox) view.findViewById(R.id.timer_comparison_checkbox);
            this.timerPreviousCheckBox = (CheckBox) view.findViewById(R.id.timer_previous_checkbox);
            this.timerCurrentCheckBox = (CheckBox) view.findViewById(R.id.timer_current_checkbox);
            this.timerDeltaTimeCheckBox = (CheckBox) view.findViewById(R.id.timer_delta_time_checkbox);
            this.timerDeltaSpeedCheckBox = (CheckBox) view.findViewById(R.id.timer_delta_speed_checkbox);
            this.sizeTitle = (TextView) view.findViewById(R.id.size_title);
            this.sizeSeekBar = (SeekBar) view.findViewById(R.id.size_seekbar);
            this.alphaTitle = (TextView) view.findViewById(R.id.alpha_title);
            this.alphaSeekBar = (SeekBar) view.findViewById(R.id.alpha_seekbar);
            this.positionSpinner = (Spinner) view.findViewById(R.id.position_spinner);
            this.channelLayout = view.findViewById(R.id.channel_layout);
            this.channelSpinner = (Spinner) view.findViewById(R.id.channel_spinner);
            this.deviceLayout = view.findViewById(R.id.device_layout);
            this.deviceSpinner = (Spinner) view.findViewById(R.id.device_spinner);
            this.scaleCheckBox = (CheckBox) view.findViewById(R.id.scale_checkbox);
            this.flipHorizontallyCheckBox = (CheckBox) view.findViewById(R.id.flip_horizontally_checkbox);
            this.overflowButton = view.findViewById(R.id.overflow_button);
         } else {
            this.addButton = view.findViewById(R.id.add_button);
         }

      }

      @Override
      public final void onChanged() {
         boolean titleEnabled = true;
         boolean showChannel = true;
         if (this.viewType == 0) {
            int state;
            // View.setElevation exists only from API 21, so older devices skip the raised-card
            // highlight.
            if (Build.VERSION.SDK_INT >= 21) {
               View cardView = this.itemView;
               ItemEditor editor = this.presenter;
               // A reference comparison: the row counts as selected only when this exact gauge
               // object is the manager's pendingItem.
               if (editor.manager.pendingItem == editor.item) {
                  state = 1;
               } else {
                  state = 0;
               }

               float elevation;
               if (state != 0) {
                  elevation = EditOverlayActivity.this.getResources().getDimension(R.dimen.card_selected_elevation);
               } else {
                  elevation = EditOverlayActivity.this.getResources().getDimension(R.dimen.card_default_elevation);
               }

               cardView.setElevation(elevation);
            }

            this.titleText.setText(this.presenter.getTitle());
            TextView title = this.titleText;
            ItemEditor titleEditor = this.presenter;
            // The title is enabled only when the gauge is enabled and addEntry returns true;
            // addEntry is called on every refresh of the row.
            boolean checkerEnabled = titleEditor.enableChecker.addEntry(titleEditor.item, true);
            if (!this.presenter.item.enabled || !checkerEnabled) {
               titleEnabled = false;
            }

            title.setEnabled(titleEnabled);
            TextView label = this.sizeTitle;
            // The percentage is sizePercent scaled by 100 and rounded with no decimals, so 0.75
            // shows as "75%" after the size label string.
            Object[] sizeArgs = new Object[]{EditOverlayActivity.this.getString(R.string.edit_overlay_item_size), String.format("%.0f%%", this.presenter.item.sizePercent * 100.0F)};
            label.setText(String.format("%s %s", sizeArgs));
            label = this.alphaTitle;
            GaugeConfig gauge = this.presenter.item;
            // The alpha label is disabled for a type 3 gauge, or for a type 1 analog gauge whose
            // selector channelId is 3; otherwise it is enabled.
            label.setEnabled(!(gauge.type == 1 && gauge.analog && gauge.selector.channelId == 3) && this.presenter.item.type != 3);
            Object[] alphaArgs = new Object[]{EditOverlayActivity.this.getString(R.string.edit_overlay_item_alpha), String.format("%.0f%%", this.presenter.item.backgroundAlpha * 100.0F)};
            label.setText(String.format("%s %s", alphaArgs));
            View view = this.editorLayout;
            ItemEditor selectedEditor = this.presenter;
            // Same selection test as for the elevation: the editor controls are shown only for the
            // pending item.
            if (selectedEditor.manager.pendingItem == selectedEditor.item) {
               state = 1;
            } else {
               state = 0;
            }

            // 0 is View.VISIBLE and 8 is View.GONE, so a collapsed row takes no space.
            if (state != 0) {
               state = 0;
            } else {
               state = 8;
            }

            view.setVisibility(state);
            view = this.timerLayout1;
            // All three timer check-box rows are visible only for a type 2 gauge; the same test is
            // repeated for each of them.
            if (this.presenter.item.type == 2) {
               state = 1;
            } else {
               state = 0;
            }

            if (state != 0) {
               state = 0;
            } else {
               state = 8;
            }

            view.setVisibility(state);
            view = this.timerLayout2;
            if (this.presenter.item.type == 2) {
               state = 1;
            } else {
               state = 0;
            }

            if (state != 0) {
               state = 0;
            } else {
               state = 8;
            }

            view.setVisibility(state);
            view = this.timerLayout3;
            if (this.presenter.item.type == 2) {
               state = 1;
            } else {
               state = 0;
            }

            if (state != 0) {
               state = 0;
            } else {
               state = 8;
            }

            view.setVisibility(state);
            view = this.deviceLayout;
            gauge = this.presenter.item;
            // The device row is shown only for a type 1 gauge that is not an analog gauge on
            // channelId 3; the channel row below uses the same condition.
            if (gauge.type == 1 && (!gauge.analog || gauge.selector.channelId != 3)) {
               state = 1;
            } else {
               state = 0;
            }

            if (state != 0) {
               state = 0;
            } else {
               state = 8;
            }

            view.setVisibility(state);
            view = this.channelLayout;
            gauge = this.presenter.item;
            if (gauge.type == 1 && (!gauge.analog || gauge.selector.channelId != 3)) {
               state = 1;
            } else {
               state = 0;
            }

            if (state != 0) {
               state = 0;
            } else {
               state = 8;
            }

            view.setVisibility(state);
            // Rebinding every control with fresh ItemEditor actions makes each control show the
            // current gauge's value.
            ViewBinder.bind(this.overflowButton, new ItemEditor.OverflowAction(this.presenter));
            ViewBinder.bind(this.titleLayout, new ItemEditor.SelectAction(this.presenter));
            StreamReader.bindCheckBox(this.enabledCheckBox, new ItemEditor.EnabledToggle(this.presenter));
            StreamReader.bindCheckBox(this.analogCheckBox, new ItemEditor.AnalogToggle(this.presenter));
            StreamReader.bindCheckBox(this.timerComparisonCheckBox, new ItemEditor.TimerModeToggle(this.presenter, 3));
            StreamReader.bindCheckBox(this.timerPreviousCheckBox, new ItemEditor.TimerModeToggle(this.presenter, 4));
            StreamReader.bindCheckBox(this.timerCurrentCheckBox, new ItemEditor.TimerModeToggle(this.presenter, 1));
            StreamReader.bindCheckBox(this.timerDeltaTimeCheckBox, new ItemEditor.TimerModeToggle(this.presenter, 2));
            StreamReader.bindCheckBox(this.timerDeltaSpeedCheckBox, new ItemEditor.TimerModeToggle(this.presenter, 5));
            SeekBarBinder.bind(this.sizeSeekBar, new ItemEditor.SizeSlider(this.presenter));
            SeekBarBinder.bind(this.alphaSeekBar, new ItemEditor.AlphaSlider(this.presenter));
            SpinnerBinder.updateSpinner(this.positionSpinner, new ItemEditor.PositionChoice(this.presenter));
            SpinnerBinder.updateSpinner(this.deviceSpinner, new ItemEditor.DeviceChoice(this.presenter));
            StreamReader.bindCheckBox(this.scaleCheckBox, new ItemEditor.ScaleToggle(this.presenter));
            StreamReader.bindCheckBox(this.flipHorizontallyCheckBox, new ItemEditor.FlipToggle(this.presenter));
            gauge = this.presenter.item;
            // Mirrors the channel row visibility test, so the channel spinner is set up only when
            // its row is visible.
            if (gauge.type != 1 || gauge.type == 1 && gauge.analog && gauge.selector.channelId == 3) {
               showChannel = false;
            }

            if (showChannel) {
               ItemEditor.ChannelChoice channelListener = new ItemEditor.ChannelChoice(this.presenter);
               // The spinner is set up and then updated in the same refresh, because
               // onBindViewHolder does not wire the channel spinner.
               SpinnerBinder.setupSpinner(EditOverlayActivity.this, this.channelSpinner, channelListener, R.layout.view_form_spinner_item);
               SpinnerBinder.updateSpinner(this.channelSpinner, channelListener);
            }
         } else {
            // The add row's only control is rebound to an AddAction on the current editor.
            View view = this.addButton;
            ItemEditor editor = this.presenter;
            ItemEditor.AddAction addListener = new ItemEditor.AddAction(editor);
            ViewBinder.bind(view, addListener);
         }

      }

      @Override
      public final void onEdit() {
         // Builds the per-gauge move up, move down and delete menu, anchored at the overflow
         // button and styled with the themed context.
         ArrayList<PopupMenus.PopupMenuItem> entries = new ArrayList();
         ItemEditor editor = this.presenter;
         ItemEditor.MoveUpAction moveUpAction = new ItemEditor.MoveUpAction(editor);
         entries.add(new PopupMenus.PopupMenuItem(R.drawable.ic_expand_less_black_24dp, R.string.menu_move_up, null, false, false, false, moveUpAction));
         editor = this.presenter;
         ItemEditor.MoveDownAction moveDownAction = new ItemEditor.MoveDownAction(editor);
         entries.add(new PopupMenus.PopupMenuItem(R.drawable.ic_expand_more_black_24dp, R.string.menu_move_down, null, false, false, false, moveDownAction));
         editor = this.presenter;
         ItemEditor.DeleteAction deleteAction = new ItemEditor.DeleteAction(editor);
         entries.add(new PopupMenus.PopupMenuItem(R.drawable.ic_delete_black_24dp, R.string.menu_delete, null, false, false, false, deleteAction));
         PopupMenus.showMenu(EditOverlayActivity.this.themedContext, this.overflowButton, entries, false, null);
      }
   }
}
