/*
 * Binds a settings list to a RecyclerView. Each position's integer view type, reported by the data
 * source, picks the row layout inflated in onCreateViewHolder and the child views the holder looks
 * up. onBindViewHolder sets click and check listeners from the item's controls and links the item
 * to its holder through a weak reference; bindItemViews then copies text, enabled state,
 * visibility and control state. When the item calls back through that reference, onItemChanged
 * reruns only bindItemViews. As a result, listeners are set once per bind, while state can be
 * refreshed many times.
 */
package app.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valrinia.pro.R;

import java.lang.ref.WeakReference;

public final class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Created once from the constructor's context and reused for every row that is inflated.
     */
    private final LayoutInflater inflater;
    /**
     * Supplies the count, the view types and the items list. Positions index its items directly,
     * so getItemCount and getItemType must describe that same list.
     */
    private final ItemListAdapter dataSource;

    /**
     * Runs every time a holder is used, including recycled holders, so all listeners are
     * reassigned here rather than in the holder constructor.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SettingsViewHolder viewHolder = (SettingsViewHolder) holder;
        ListItem item = dataSource.items.get(position);
        // A recycled holder still points to its previous item; clearing that item's reference
        // stops it from refreshing a row that now shows a different item.
        if (viewHolder.item != null) {
            // detach the previously bound item from this holder
            viewHolder.item.listenerRef = new WeakReference<>(null);
        }

        viewHolder.item = item;
        // The weak reference lets the item reach onItemChanged without keeping the holder or its
        // views from being garbage collected.
        viewHolder.item.listenerRef = new WeakReference<>(viewHolder);

        // The listener wraps the same getIcon() control whose state bindItemViews later copies
        // into the checkbox.
        if (viewHolder.enabledCheckBox != null) {
            viewHolder.enabledCheckBox.setOnCheckedChangeListener(new CheckedListenerAdapter(viewHolder.item.getIcon()));
        }
        ChoiceField menu = viewHolder.item.getMenu();
        // Three or fewer labels use the segmented control, and more fall back to the spinner. For
        // example, 2 labels become segments, while 4 labels configure the spinner. bindItemViews
        // repeats this exact test to decide which control is visible, so both conditions must
        // change together.
        if ((viewHolder.segmentedControl != null) && (menu.getLabels().size() <= 3)) {
            SegmentedControl segmentedControl = viewHolder.segmentedControl;
            segmentedControl.setSegments(menu.getLabels());
            segmentedControl.setOnItemSelectedListener(new SampleAccumulator.SegmentListener(menu, segmentedControl));
        } else if (viewHolder.spinner != null) {
            // Spinner rows use the normal spinner item layout, and the context is taken from the
            // holder's item view.
            SpinnerBinder.setupSpinner(viewHolder.itemView.getContext(), viewHolder.spinner, menu, R.layout.view_normal_spinner_item);
        }

        // The launch, delete and edit buttons wrap the item's start, end and collapsed icons;
        // bindItemViews binds the same three controls to the same buttons.
        if (viewHolder.launchButton != null) {
            viewHolder.launchButton.setOnClickListener(new ClickListenerAdapter(viewHolder.item.getStartIcon()));
        }
        if (viewHolder.deleteButton != null) {
            viewHolder.deleteButton.setOnClickListener(new ClickListenerAdapter(viewHolder.item.getEndIcon()));
        }
        if (viewHolder.editButton != null) {
            viewHolder.editButton.setOnClickListener(new ClickListenerAdapter(viewHolder.item.getCollapsedIcon()));
        }
        if (viewHolder.color1Button != null) {
            // Colors for items 0 and 1 are bound here with false, and then bound again with true
            // by bindItemViews just below.
            ColorBinder.bind(viewHolder.color1Button, viewHolder.item.getItemAt(0), false);
        }
        if (viewHolder.color2Button != null) {
            ColorBinder.bind(viewHolder.color2Button, viewHolder.item.getItemAt(1), false);
        }
        // set initial states
        viewHolder.bindItemViews();
    }

    /**
     * Holds the optional child views for one view type. Any view that type lacks stays null, and
     * every binding step checks for null before using it.
     */
    public static final class SettingsViewHolder extends RecyclerView.ViewHolder implements ListItem.Listener {
        private int viewType;

        /**
         * The item currently shown. It is set in onBindViewHolder before bindItemViews, which
         * dereferences it without a null check.
         */
        ListItem item;

        private TextView titleText;
        private TextView descriptionText;

        // used by certain subsets
        View launchButton;
        View deleteButton;
        View editButton;
        CompoundButton enabledCheckBox;
        /**
         * Only type 5 looks up both this control and the spinner; the label count decides which
         * one is shown.
         */
        SegmentedControl segmentedControl;
        Spinner spinner;
        View color1Button;
        View color2Button;
        /**
         * Only type 11 looks this up; its visibility reflects whether the item is selected.
         */
        private View checkedLayout;

        /**
         * The view type must match the layout onCreateViewHolder inflated for it, since each case
         * looks up ids from that layout. A type with no case leaves every view null.
         */
        public SettingsViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            switch (viewType) {
                case 0:
                    this.titleText = itemView.findViewById(R.id.title_text);
                    break;
                case 1:
                case 7:
                case 9:
                case 10:
                case 12:
                    this.launchButton = itemView.findViewById(R.id.launch_button);
                    this.titleText = itemView.findViewById(R.id.title_text);
                    this.descriptionText = itemView.findViewById(R.id.description_text);
                    break;
                case 2:
                    this.titleText = itemView.findViewById(R.id.title_text);
                    this.descriptionText = itemView.findViewById(R.id.description_text);
                    this.enabledCheckBox = itemView.findViewById(R.id.enabled_checkbox);
                    this.deleteButton = itemView.findViewById(R.id.delete_button);
                    break;
                case 3:
                    this.titleText = itemView.findViewById(R.id.title_text);
                    // For types 3 and 6, the whole row acts as the launch button, so its binding
                    // applies to the entire item view.
                    this.launchButton = itemView;
                    break;
                case 4:
                    this.titleText = itemView.findViewById(R.id.title_text);
                    this.descriptionText = itemView.findViewById(R.id.description_text);
                    this.enabledCheckBox = itemView.findViewById(R.id.enabled_checkbox);
                    break;
                case 5:
                    this.titleText = itemView.findViewById(R.id.title_text);
                    this.segmentedControl = itemView.findViewById(R.id.segmented_control);
                    this.spinner = itemView.findViewById(R.id.spinner);
                    break;
                case 6:
                    this.launchButton = itemView;
                    break;
                case 8:
                    this.titleText = itemView.findViewById(R.id.title_text);
                    this.launchButton = itemView.findViewById(R.id.launch_button);
                    this.color1Button = itemView.findViewById(R.id.color_1);
                    this.color2Button = itemView.findViewById(R.id.color_2);
                    break;
                case 11:
                    this.titleText = itemView.findViewById(R.id.title_text);
                    this.launchButton = itemView.findViewById(R.id.launch_button);
                    this.checkedLayout = itemView.findViewById(R.id.checked_layout);
                    break;
                case 13:
                    this.titleText = itemView.findViewById(R.id.title_text);
                    this.descriptionText = itemView.findViewById(R.id.description_text);
                    this.deleteButton = itemView.findViewById(R.id.delete_button);
                    this.launchButton = itemView.findViewById(R.id.launch_button);
                    break;
                case 14:
                    this.titleText = itemView.findViewById(R.id.title_text);
                    this.descriptionText = itemView.findViewById(R.id.description_text);
                    this.enabledCheckBox = itemView.findViewById(R.id.enabled_checkbox);
                    this.launchButton = itemView.findViewById(R.id.launch_button);
                    this.deleteButton = itemView.findViewById(R.id.delete_button);
                    break;
                case 15:
                    this.titleText = itemView.findViewById(R.id.title_text);
                    this.descriptionText = itemView.findViewById(R.id.description_text);
                    this.editButton = itemView.findViewById(R.id.edit_button);
                    this.deleteButton = itemView.findViewById(R.id.delete_button);
                    break;
            }
        }

        /**
         * Copies item state into the views and may run many times per bind. It sets no listeners,
         * so repeating it never adds extra handlers.
         */
        public final void bindItemViews() {
            if (this.titleText != null) {
                String title = this.item.getTitle();
                this.titleText.setText(title);
                this.titleText.setEnabled(this.item.isEnabled());
                // A null title hides the view with GONE, which also frees its space in the row.
                this.titleText.setVisibility((title != null) ? View.VISIBLE : View.GONE);
            }

            if (this.descriptionText != null) {
                this.descriptionText.setText(this.item.getSubtitle());
                this.descriptionText.setEnabled(this.item.isEnabled());
            }

            if (this.enabledCheckBox != null) {
                StreamReader.bindCheckBox(this.enabledCheckBox, this.item.getIcon());
            }

            ChoiceField menu = this.item.getMenu();
            // This is the same three-label rule used in onBindViewHolder. The chosen control is
            // shown and the other, when present, is hidden, so a type-5 row never shows both.
            if ((this.segmentedControl != null) && (menu.getLabels().size() <= 3)) {
                SampleAccumulator.bindSlider(this.segmentedControl, menu);
                this.segmentedControl.setVisibility(View.VISIBLE);
                if (this.spinner != null) {
                    this.spinner.setVisibility(View.GONE);
                }
            } else if (this.spinner != null) {
                SpinnerBinder.updateSpinner(this.spinner, menu);
                this.spinner.setVisibility(View.VISIBLE);
                if (this.segmentedControl != null) {
                    this.segmentedControl.setVisibility(View.GONE);
                }
            }

            // Only control state is applied here; the click listeners were attached in
            // onBindViewHolder.
            if (this.launchButton != null) {
                ViewBinder.bind(this.launchButton, this.item.getStartIcon());
            }
            if (this.deleteButton != null) {
                ViewBinder.bind(this.deleteButton, this.item.getEndIcon());
            }
            if (this.editButton != null) {
                ViewBinder.bind(this.editButton, this.item.getCollapsedIcon());
            }
            if (this.color1Button != null) {
                ColorBinder.bind(this.color1Button, this.item.getItemAt(0), true);
            }
            if (this.color2Button != null) {
                ColorBinder.bind(this.color2Button, this.item.getItemAt(1), true);
            }

            // adjust selected state
            if (this.checkedLayout != null) {
                // INVISIBLE keeps the layout's space, so toggling selection does not shift the
                // row's other views.
                this.checkedLayout.setVisibility(this.item.isSelected() ? View.VISIBLE : View.INVISIBLE);
            }
        }

        /**
         * Reached through the item's weak listener reference; it reapplies state only.
         */
        @Override
        public final void onItemChanged() {
            this.bindItemViews();
        }
    }

    /**
     * The context is used only to obtain the inflater.
     */
    public SettingsAdapter(Context context, ItemListAdapter controller) {
        this.inflater = LayoutInflater.from(context);
        this.dataSource = controller;
    }

    @Override
    public final int getItemCount() {
        return this.dataSource.getItemCount();
    }

    /**
     * The data source's type goes straight to onCreateViewHolder and to the holder constructor,
     * and both switch on it.
     */
    @Override
    public final int getItemViewType(int position) {
        return this.dataSource.getItemType(position);
    }

    /**
     * Each type maps to one layout, and types 1, 7, 9, 10 and 12 share the basic layout. The
     * holder constructor groups the same types, so adding a type means adding a case to both
     * switches.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any type without a case below, so the data source may only report types 0
        // to 15.
        SettingsViewHolder holder = null;
        LayoutInflater inflater;
        switch (viewType) {
            case 0:
                inflater = this.inflater;
                // attachToRoot is false because RecyclerView adds the row itself; the parent still
                // supplies the layout parameters.
                holder = new SettingsViewHolder(inflater.inflate(R.layout.view_settings_category_title_item, parent, false), viewType);
                break;
            case 2:
                inflater = this.inflater;
                holder = new SettingsViewHolder(inflater.inflate(R.layout.view_settings_device_item, parent, false), viewType);
                break;
            case 4:
                inflater = this.inflater;
                holder = new SettingsViewHolder(inflater.inflate(R.layout.view_settings_switch_item, parent, false), viewType);
                break;
            case 5:
                inflater = this.inflater;
                holder = new SettingsViewHolder(inflater.inflate(R.layout.view_settings_segmented_item, parent, false), viewType);
                break;
            case 8:
                inflater = this.inflater;
                holder = new SettingsViewHolder(inflater.inflate(R.layout.view_settings_graph_channel_item, parent, false), viewType);
                break;
            case 13:
                inflater = this.inflater;
                holder = new SettingsViewHolder(inflater.inflate(R.layout.view_settings_vehicle_channel_item, parent, false), viewType);
                break;
            case 1:
            case 7:
            case 9:
            case 10:
            case 12:
                inflater = this.inflater;
                holder = new SettingsViewHolder(inflater.inflate(R.layout.view_settings_basic_item, parent, false), viewType);
                break;
            case 3:
                inflater = this.inflater;
                holder = new SettingsViewHolder(inflater.inflate(R.layout.view_settings_add_item_item, parent, false), viewType);
                break;
            case 6:
                inflater = this.inflater;
                holder = new SettingsViewHolder(inflater.inflate(R.layout.view_settings_launch_expert_item, parent, false), viewType);
                break;
            case 11:
                inflater = this.inflater;
                holder = new SettingsViewHolder(inflater.inflate(R.layout.view_settings_multiple_selection_item, parent, false), viewType);
                break;
            case 14:
                inflater = this.inflater;
                holder = new SettingsViewHolder(inflater.inflate(R.layout.view_settings_vehicle_profile_item, parent, false), viewType);
                break;
            case 15:
                inflater = this.inflater;
                holder = new SettingsViewHolder(inflater.inflate(R.layout.view_settings_vehicle_profile_info_item, parent, false), viewType);
                break;
        }
        return holder;
    }
}
