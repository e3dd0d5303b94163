package app.core;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Builds the option lists behind one gauge's editor rows. The ItemEditor$ row classes read and
 * write the gauge through these fields.
 */
public final class ItemEditor {
    final Chart dispatcher;
    public final GaugeConfig item;
    final Listener listener;
    final TrackSession config;
    ArrayList<DeviceInfo> sortedEntries;
    ArrayList<StatusFlags> choices;
    final GaugeList itemList;
    ArrayList<String> entryNames;
    public final AbstractProcessor enableChecker;
    final AppContext provider;
    public final ClusterPresenter manager;
    ArrayList<String> choiceNames;

    public interface Listener {
        void onChanged();

        void onEdit();
    }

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

        // With a null item, sortedEntries, entryNames, choices and choiceNames all stay null, so
        // the device and position rows must not be used.
        if (this.item != null) {
            this.sortedEntries = new ArrayList();
            this.sortedEntries.addAll(
                    ChannelFilter.Selector2.filter(Collections.singletonList(this.config), DeviceFilters.defaultFilter));
            // The gauge's current device is added even when the default filter drops it, so its
            // own entry can always be selected.
            if (!this.sortedEntries.contains(this.item.selector.deviceSelector)) {
                this.sortedEntries.add(this.item.selector.deviceSelector);
            }
            // Names are built after sorting, so entryNames lines up with sortedEntries index for
            // index.
            Collections.sort(this.sortedEntries, new DeviceInfo.DeviceComparator());
            this.entryNames = new ArrayList();
            for (DeviceInfo device : this.sortedEntries) {
                this.entryNames.add(this.provider.getLabelProvider().getDeviceName(device.type));
            }
        }
        if (this.item != null) {
            this.choices = new ArrayList(StatusFlags.allFlags());
            this.choiceNames = new ArrayList();
            // choiceNames follows the order of choices, so a picked index maps back to one flag.
            for (StatusFlags statusFlags : this.choices) {
                this.choiceNames.add(this.provider.getLabelProvider().getStatusName(statusFlags));
            }
        }
    }

    public final String getTitle() {
        String channelName = "";
        // Any type other than 1, 2 or 3 gets an empty title.
        switch (this.item.type) {
            case 1:
                boolean isSpeedometer = true;
                // Only an analog type-1 gauge on channel 3 gets the fixed title. Every other
                // type-1 gauge gets a label followed by its channel name.
                if (!(this.item.type == 1 && this.item.analog) || this.item.selector.channelId != 3) {
                    isSpeedometer = false;
                }
                if (isSpeedometer) {
                    return this.provider.getPrefs().getString(10, 202, "");
                }
                return this.provider.getPrefs().getString(10, 203, "") + ": " + this.provider.getLabelProvider().getChannelName(
                        this.item.selector.channelId);
            case 2:
                return this.provider.getPrefs().getString(10, 201, "");
            case 3:
                return this.provider.getPrefs().getString(10, 204, "");
            default:
                return channelName;
        }
    }
}
