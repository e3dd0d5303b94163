/*
 * Holds the editing state for one gauge and the rows that change it. The constructor builds two
 * pairs of parallel lists, which the choice rows index by position: the sorted device entries with
 * their display names, and every status flag with its display text. Most rows read or write the
 * shared GaugeConfig, set its dirty flag only when a value really changes, and often commit it
 * through GaugeHelper.commitItem. They then post a GaugeCluster event to the chart and call
 * listener.onChanged, in that order. The add, select and delete actions work on the presenter's
 * cluster list and pending selection and report through the presenter's listener.
 */
package app.core;

import java.util.List;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Builds the option lists behind one gauge's editor rows. The nested row classes read and
 * write the gauge through these fields.
 */
public final class ItemEditor {
    /**
     * Chart taken from the presenter's gaugeState; rows post GaugeCluster to it after each change.
     */
    final Chart dispatcher;
    public final GaugeConfig item;
    final Listener listener;
    final TrackSession config;
    /**
     * Null when no gauge was given; otherwise sorted, with entryNames holding the label for the
     * entry at the same index.
     */
    ArrayList<DeviceInfo> sortedEntries;
    /**
     * Every status flag in the order StatusFlags.allFlags returns them; choiceNames is parallel to
     * it.
     */
    ArrayList<StatusFlags> choices;
    final GaugeList itemList;
    ArrayList<String> entryNames;
    public final AbstractProcessor enableChecker;
    /**
     * Taken from the presenter; it supplies the locale formatter and the preference strings used
     * for every label here.
     */
    final AppContext provider;
    public final ClusterPresenter manager;
    ArrayList<String> choiceNames;

    public interface Listener {
        void onChanged();

        void onEdit();
    }

    /**
     * Builds the lists only when a gauge is given; with a null gauge all four lists stay null.
     */
    public ItemEditor(ClusterPresenter clusterPresenter, TrackSession fileInfo, AbstractProcessor galleryProcessor,
                      GaugeList gaugeList, GaugeConfig gaugeConfig, Listener listener) {
        this.manager = clusterPresenter;
        this.provider = this.manager.appContext;
        this.dispatcher = this.manager.gaugeState;
        this.config = fileInfo;
        this.itemList = gaugeList;
        this.enableChecker = galleryProcessor;
        this.item = gaugeConfig;
        this.listener = listener;

        if (this.item != null) {
            this.sortedEntries = new ArrayList();
            // Candidates come from filtering the single current session by the fixed field order.
            this.sortedEntries.addAll(
                    ChannelFilter.Selector2.select(Collections.singletonList(this.config), FieldOrder.orderedIds));
            // The gauge's own device is added if the filter left it out, so DeviceChoice can
            // always find and show the current selection.
            if (!this.sortedEntries.contains(this.item.selector.deviceSelector)) {
                this.sortedEntries.add(this.item.selector.deviceSelector);
            }
            // Sorting happens before the names are built, so entryNames[i] labels
            // sortedEntries[i].
            Collections.sort(this.sortedEntries, new DeviceInfo.DeviceComparator());
            this.entryNames = new ArrayList();
            for (DeviceInfo device : this.sortedEntries) {
                this.entryNames.add(this.provider.getLocaleFormatter().getModeName(device.type));
            }
        }
        if (this.item != null) {
            this.choices = new ArrayList(StatusFlags.allFlags());
            this.choiceNames = new ArrayList();
            for (StatusFlags statusFlags : this.choices) {
                this.choiceNames.add(this.provider.getLocaleFormatter().getFlagsText(statusFlags));
            }
        }
    }

    /**
     * Picks a preference string by gauge type. Type 1 analog on channel 3 gets string 202 alone,
     * and any other type 1 gets string 203 followed by ": " and the channel's delta label. Type 2
     * gets 201, type 3 gets 204, and any other type gets the empty string. For example, a
     * non-analog type 1 gauge on channel 5 yields string 203, then ": ", then the label for
     * channel 5.
     */
    public final String getTitle() {
        String channelName = "";
        switch (this.item.type) {
            case 1:
                boolean isSpeedometer = true;
                // True only when the gauge is analog and on channel 3; the type test repeats the
                // case label.
                if (!(this.item.type == 1 && this.item.analog) || this.item.selector.channelId != 3) {
                    isSpeedometer = false;
                }
                if (isSpeedometer) {
                    return this.provider.getPrefs().getString(10, 202, "");
                }
                return this.provider.getPrefs().getString(10, 203, "") + ": " + this.provider.getLocaleFormatter().formatDeltaLabel(
                        this.item.selector.channelId);
            case 2:
                return this.provider.getPrefs().getString(10, 201, "");
            case 3:
                return this.provider.getPrefs().getString(10, 204, "");
            default:
                return channelName;
        }
    }

/**
 * Forwards the row's action to listener.onEdit without touching the gauge.
 */
public static final class OverflowAction extends Action2 {
    private ItemEditor editor;

    public OverflowAction(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    @Override
    public final void execute(Object mgr) {
        this.editor.listener.onEdit();
    }
}

public static final class SelectAction extends Action2 {
    private ItemEditor editor;

    public SelectAction(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    @Override
    public final void execute(Object mgr) {
        ClusterPresenter manager = this.editor.manager;
        // Selecting the already selected item clears the selection
        GaugeConfig target = manager.pendingItem != this.editor.item ? this.editor.item : null;
        GaugeList gaugeList = manager.clusterList;
        // Both indices are taken before pendingItem changes, so previousIndex refers to the old
        // selection. Either is -1 when its gauge is not in the list; clearing looks up null, which
        // gives -1 unless the list holds a null. Example: tapping the gauge at index 2 while it is
        // pending reports onItemChanged(2, -1).
        int previousIndex = gaugeList.gauges.indexOf(manager.pendingItem);
        int newIndex = manager.clusterList.gauges.indexOf(target);
        manager.pendingItem = target;
        manager.listener.onItemChanged(previousIndex, newIndex);
    }
}

public static final class EnabledToggle extends CheckableItem {
    private ItemEditor editor;
    private boolean canUse;

    public EnabledToggle(ItemEditor itemEditor) {
        this.editor = itemEditor;
        // Decided once here by enableChecker.addEntry; later changes in the checker do not reach
        // this row. When false, the row is disabled and shows unchecked even if the gauge is
        // enabled.
        this.canUse = this.editor.enableChecker.addEntry(this.editor.item, true);
    }

    @Override
    public final boolean isChecked() {
        return this.editor.item.enabled && this.canUse;
    }

    @Override
    public final boolean isEnabled() {
        return this.canUse;
    }

    @Override
    public final boolean isVisible() {
        return true;
    }

    @Override
    public final void setChecked(boolean check) {
        // Does nothing when the value is unchanged or the row is unusable. Unlike the analog
        // toggle, it posts without calling commitItem.
        if (this.editor.item.enabled != check && this.canUse) {
            GaugeConfig item = this.editor.item;
            if (item.enabled != check) {
                item.enabled = check;
                item.dirty = true;
            }
            this.editor.dispatcher.post(Chart.SessionEvent.GaugeCluster);
            this.editor.listener.onChanged();
        }
    }
}

public static final class AnalogToggle extends CheckableItem {
    private ItemEditor editor;

    public AnalogToggle(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    @Override
    public final boolean isChecked() {
        // A gauge that is not displayable always shows unchecked, whatever its analog flag.
        return this.editor.item.analog && this.editor.item.isDisplayable();
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final boolean isVisible() {
        // Hidden for non-displayable gauges and for the type 1 analog gauge on channel 3, the case
        // getTitle labels with string 202.
        return this.editor.item.isDisplayable()
                && (this.editor.item.type != 1 || !this.editor.item.analog || this.editor.item.selector
                .channelId != 3);
    }

    @Override
    public final void setChecked(boolean check) {
        // Compares against the shown state, not the raw flag. For a non-displayable gauge with
        // analog already true, checking it passes this test, leaves the flag as it is, and still
        // commits, posts and notifies.
        if ((this.editor.item.analog && this.editor.item.isDisplayable()) != check) {
            GaugeConfig item = this.editor.item;
            if (item.analog != check) {
                item.analog = check;
                item.dirty = true;
            }
            // Passes true as the last flag, as AddAction does, while the sliders and
            // PositionChoice pass false.
            GaugeHelper.commitItem(this.editor.itemList, this.editor.item, this.editor.config, false, true);
            this.editor.dispatcher.post(Chart.SessionEvent.GaugeCluster);
            this.editor.listener.onChanged();
        }
    }
}

/**
 * One row per timer mode: it shows and sets that mode's membership in the gauge's timerModes and
 * is visible only for type 2 gauges.
 */
public static final class TimerModeToggle extends CheckableItem {
    private ItemEditor editor;
    private int mode;

    public TimerModeToggle(ItemEditor itemEditor, int mode) {
        this.editor = itemEditor;
        this.mode = mode;
    }

    @Override
    public final boolean isChecked() {
        return this.editor.item.timerModes.contains(this.mode);
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final boolean isVisible() {
        return this.editor.item.type == 2;
    }

    @Override
    public final void setChecked(boolean check) {
        if (this.editor.item.timerModes.contains(this.mode) != check) {
            // The change goes through setTimerMode rather than a direct field write, and no
            // commitItem follows.
            this.editor.item.setTimerMode(this.mode, check);
            this.editor.dispatcher.post(Chart.SessionEvent.GaugeCluster);
            this.editor.listener.onChanged();
        }
    }
}

/**
 * Maps the slider's 0 to 5 range to a size of 0.5 to 1.0 with size = progress / 10 + 0.5. Progress
 * 2 gives 0.7, and a size of 0.8 reads back as progress 3.
 */
public static final class SizeSlider extends ProgressItem {
    private ItemEditor editor;

    public SizeSlider(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    /**
     * While dragging, only the gauge and the listener are updated; the commit and the GaugeCluster
     * event wait until the drag stops and run after the superclass handler.
     */
    @Override
    public final void onStop() {
        super.onStop();
        GaugeHelper.commitItem(this.editor.itemList, this.editor.item, this.editor.config, false, false);
        this.editor.dispatcher.post(Chart.SessionEvent.GaugeCluster);
        this.editor.listener.onChanged();
    }

    @Override
    public final float getMax() {
        return 5.0f;
    }

    @Override
    public final float getProgress() {
        return (this.editor.item.sizePercent - 0.5f) * 10.0f;
    }

    @Override
    public final void setProgress(float progress) {
        GaugeConfig item = this.editor.item;
        float sizePercent = (progress / 10.0f) + 0.5f;
        // Exact float comparison decides the dirty mark, but the listener is notified either way.
        if (item.sizePercent != sizePercent) {
            item.sizePercent = sizePercent;
            item.dirty = true;
        }
        this.editor.listener.onChanged();
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }
}

/**
 * Maps the slider's 0 to 6 range to a background alpha of 0 to 0.6 with alpha = progress / 10, so
 * progress 3 gives 0.3.
 */
public static final class AlphaSlider extends ProgressItem {
    private ItemEditor editor;

    public AlphaSlider(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    @Override
    public final void onStop() {
        super.onStop();
        GaugeHelper.commitItem(this.editor.itemList, this.editor.item, this.editor.config, false, false);
        this.editor.dispatcher.post(Chart.SessionEvent.GaugeCluster);
        this.editor.listener.onChanged();
    }

    @Override
    public final float getMax() {
        return 6.0f;
    }

    @Override
    public final float getProgress() {
        return this.editor.item.backgroundAlpha * 10.0f;
    }

    @Override
    public final void setProgress(float progress) {
        GaugeConfig item = this.editor.item;
        float backgroundAlpha = (progress / 10.0f) + 0.0f;
        if (item.backgroundAlpha != backgroundAlpha) {
            item.backgroundAlpha = backgroundAlpha;
            item.dirty = true;
        }
        this.editor.listener.onChanged();
    }

    @Override
    public final boolean isEnabled() {
        // Disabled for type 3 gauges and for the type 1 analog gauge on channel 3.
        return (this.editor.item.type != 1 || !this.editor.item.analog || this.editor.item.selector.channelId != 3)
                && this.editor.item.type != 3;
    }
}

public static final class PositionChoice extends ChoiceField {
    private ItemEditor editor;

    public PositionChoice(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    @Override
    public final List<String> getLabels() {
        return this.editor.choiceNames;
    }

    /**
     * Returns the selected index: the position of the gauge's flags in choices, or 0 when they are
     * absent, so an unknown position shows the first entry.
     */
    @Override
    public final int getCount() {
        return Math.max(0, this.editor.choices.indexOf(this.editor.item.position));
    }

    @Override
    public final void select(int i) {
        // i indexes choices, in the same order as the choiceNames that getLabels returns.
        StatusFlags statusFlags = this.editor.choices.get(i);
        if (!this.editor.item.position.equals(statusFlags)) {
            GaugeConfig item = this.editor.item;
            if (!item.position.equals(statusFlags)) {
                item.position = statusFlags;
                item.dirty = true;
            }
            GaugeHelper.commitItem(this.editor.itemList, this.editor.item, this.editor.config, false, false);
            this.editor.dispatcher.post(Chart.SessionEvent.GaugeCluster);
            this.editor.listener.onChanged();
        }
    }

    @Override
    public final boolean isVisible() {
        return true;
    }
}

public static final class DeviceChoice extends ChoiceField {
    private ItemEditor editor;

    public DeviceChoice(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    @Override
    public final List<String> getLabels() {
        return this.editor.entryNames;
    }

    @Override
    public final int getCount() {
        // Index of the current device in sortedEntries, or 0 when absent; the constructor adds the
        // current device, so it is found unless the selector changed afterward.
        return Math.max(0, this.editor.sortedEntries.indexOf(this.editor.item.selector.deviceSelector));
    }

    @Override
    public final void select(int i) {
        // A null current device always counts as a change.
        if (this.editor.item.selector.deviceSelector == null || !this.editor.item.selector.deviceSelector.equals(
                this.editor.sortedEntries.get(i))) {
            GaugeConfig item = this.editor.item;
            // Builds a new DeviceChannel that keeps the sub-device and channel ids and swaps only
            // the device.
            DeviceChannel deviceChannel = new DeviceChannel(this.editor.sortedEntries.get(i), this.editor.item.selector.subDeviceId,
                    this.editor.item.selector.channelId);
            if (item.selector == null || !item.selector.equals(deviceChannel)) {
                item.selector = deviceChannel;
                item.dirty = true;
            }
            // The only commitItem call in this file that passes true as the first flag.
            GaugeHelper.commitItem(this.editor.itemList, this.editor.item, this.editor.config, true, false);
            this.editor.dispatcher.post(Chart.SessionEvent.GaugeCluster);
            this.editor.listener.onChanged();
        }
    }

    @Override
    public final boolean isVisible() {
        // Hidden when isNotAnalogShortcut is false, the same test used by ChannelChoice,
        // ScaleToggle and DeleteAction.
        return this.editor.item.isNotAnalogShortcut();
    }
}

public static final class ChannelChoice extends ChoiceField {
    private ItemEditor editor;
    /**
     * Filled once in the constructor for the device selected at that time; picking another device
     * in DeviceChoice does not refresh this list.
     */
    private ArrayList<DeviceChannel> channels = new ArrayList();

    public ChannelChoice(ItemEditor itemEditor) {
        this.editor = itemEditor;
        // Asks GaugeHelper for the channels of the current device, then sorts them with a
        // comparator built from the locale formatter, so labels and indices follow that order.
        this.channels.addAll(
                GaugeHelper.findChannels(this.editor.itemList, this.editor.config, this.editor.item.selector.deviceSelector, true));
        Collections.sort(this.channels,
                new GridLayout2.SecondaryOrderComparator(this.editor.provider.getLocaleFormatter()));
    }

    @Override
    public final List<String> getLabels() {
        List<String> arrayList = new ArrayList();
        for (DeviceChannel deviceChannel : this.channels) {
            // Channel id 0 gets preference string 46 instead of a delta label.
            if (deviceChannel.channelId != 0) {
                arrayList.add(this.editor.provider.getLocaleFormatter().formatDeltaLabel(deviceChannel.channelId));
            } else {
                arrayList.add(this.editor.provider.getPrefs().getString(10, 46, ""));
            }
        }
        return arrayList;
    }

    @Override
    public final int getCount() {
        // Finds the current selector by equals and returns 0 when it is absent.
        return Math.max(0, this.channels.indexOf(this.editor.item.selector));
    }

    @Override
    public final void select(int i) {
        // The reference test comes first. An equal but distinct instance passes it, the equals
        // test then skips the write, and the event and listener still fire. No commitItem call
        // follows, unlike DeviceChoice.
        if (this.editor.item.selector != this.channels.get(i)) {
            GaugeConfig item = this.editor.item;
            DeviceChannel deviceChannel = this.channels.get(i);
            if (item.selector == null || !item.selector.equals(deviceChannel)) {
                item.selector = deviceChannel;
                item.dirty = true;
            }
            this.editor.dispatcher.post(Chart.SessionEvent.GaugeCluster);
            this.editor.listener.onChanged();
        }
    }

    @Override
    public final boolean isVisible() {
        return this.editor.item.isNotAnalogShortcut();
    }
}

public static final class ScaleToggle extends CheckableItem {
    private ItemEditor editor;

    public ScaleToggle(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    @Override
    public final boolean isChecked() {
        return this.editor.item.scaleToMinMax;
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final boolean isVisible() {
        // Shown only when isNotAnalogShortcut holds and UnitTable reports 6 as the channel's
        // primary unit.
        return this.editor.item.isNotAnalogShortcut() && UnitTable.getPrimaryUnit(this.editor.item.selector.channelId) == 6;
    }

    @Override
    public final void setChecked(boolean check) {
        if (this.editor.item.scaleToMinMax != check) {
            GaugeConfig item = this.editor.item;
            if (item.scaleToMinMax != check) {
                item.scaleToMinMax = check;
                item.dirty = true;
            }
            this.editor.dispatcher.post(Chart.SessionEvent.GaugeCluster);
            this.editor.listener.onChanged();
        }
    }
}

public static final class FlipToggle extends CheckableItem {
    private ItemEditor editor;

    public FlipToggle(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    @Override
    public final boolean isChecked() {
        return this.editor.item.flippedHorizontally;
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final boolean isVisible() {
        // Shown only for type 3 gauges, the same type for which AlphaSlider is disabled.
        return this.editor.item.type == 3;
    }

    @Override
    public final void setChecked(boolean check) {
        if (this.editor.item.flippedHorizontally != check) {
            GaugeConfig item = this.editor.item;
            if (item.flippedHorizontally != check) {
                item.flippedHorizontally = check;
                item.dirty = true;
            }
            this.editor.dispatcher.post(Chart.SessionEvent.GaugeCluster);
            this.editor.listener.onChanged();
        }
    }
}

public static final class AddAction extends Action2 {
    private ItemEditor editor;

    public AddAction(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    /**
     * Uses the presenter's clusterList and fragmentInfo rather than this editor's itemList and
     * config. The new gauge is added, committed, announced with GaugeCluster, and then selected by
     * the index that add returned.
     */
    @Override
    public final void execute(Object mgr) {
        ClusterPresenter manager = this.editor.manager;
        GaugeConfig newGaugeConfig = GaugeHelper.newGaugeConfig();
        int index = manager.clusterList.add(newGaugeConfig);
        GaugeHelper.commitItem(manager.clusterList, newGaugeConfig, manager.fragmentInfo, false, true);
        manager.gaugeState.post(Chart.SessionEvent.GaugeCluster);
        manager.listener.onItemSelected(index);
    }
}

public static final class MoveUpAction extends CheckableItem2 {
    private ItemEditor editor;

    public MoveUpAction(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    @Override
    public final boolean isEnabled() {
        GaugeList gaugeList = this.editor.itemList;
        int index = gaugeList.gauges.indexOf(this.editor.item);
        // Enabled only when the gauge is in the list and getAdjacentIndex, asked with true, finds
        // a neighbour; a negative result means none.
        return index >= 0 && gaugeList.getAdjacentIndex(index, true) >= 0;
    }

    @Override
    public final void execute(Object mgr) {
        // The presenter performs the move; this row only notifies its own listener afterward.
        this.editor.manager.reorderItem(this.editor.item, true);
        this.editor.listener.onChanged();
    }
}

public static final class MoveDownAction extends CheckableItem2 {
    private ItemEditor editor;

    public MoveDownAction(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    @Override
    public final boolean isEnabled() {
        GaugeList gaugeList = this.editor.itemList;
        int index = gaugeList.gauges.indexOf(this.editor.item);
        // Same test as MoveUpAction, with false as the direction.
        return index >= 0 && gaugeList.getAdjacentIndex(index, false) >= 0;
    }

    @Override
    public final void execute(Object mgr) {
        this.editor.manager.reorderItem(this.editor.item, false);
        this.editor.listener.onChanged();
    }
}

public static final class DeleteAction extends CheckableItem2 {
    private ItemEditor editor;

    public DeleteAction(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    @Override
    public final boolean isEnabled() {
        return this.editor.item.isNotAnalogShortcut();
    }

    @Override
    public final void execute(Object mgr) {
        ClusterPresenter manager = this.editor.manager;
        GaugeConfig item = this.editor.item;
        GaugeList gaugeList = manager.clusterList;
        int index = gaugeList.gauges.indexOf(item);
        // Repeats the enabled test, so a call on a disabled row removes nothing. The gauge leaves
        // both the ordered list and the id map, keeping the two in step.
        if (index >= 0 && item.isNotAnalogShortcut()) {
            gaugeList.gauges.remove(index);
            gaugeList.gaugesById.remove(Integer.valueOf(item.id));
            gaugeList.dirty = true;
        }
        // Runs even when nothing was removed, so onItemRemoved can receive -1.
        manager.gaugeState.post(Chart.SessionEvent.GaugeCluster);
        manager.listener.onItemRemoved(index);
        this.editor.listener.onChanged();
    }
}
}
