/*
 * Editor page for a single-choice list of DeviceChannel values. restoreState parses the current
 * value, default value and option list from JSON strings, sorts the options, builds one label per
 * option, and picks the selected index. ListPreferenceLabels reads and updates the labels and
 * index.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ListPreference extends EditorPage {
    public String title;
    int selectedIndex;
    String id;
    final AppContext host;
    final HomeNavigator callback;
    List<DeviceChannel> values;
    ArrayList<String> labels;

    public ListPreference(AppContext host, HomeNavigator callback) {
        this.host = host;
        this.callback = callback;
        this.values = new ArrayList();
        this.labels = new ArrayList();
    }

    @Override
    public final boolean restoreState(KeyValueStore state, KeyValueStore resources) {
        this.id = state.getString("id");
        this.title = state.getString("title");
        DeviceChannel current = host.getFileHelper().createResult().fromJson(state.getString("currentValue"), DeviceChannel.class);
        DeviceChannel fallback = host.getFileHelper().createResult().fromJson(state.getString("defaultValue"), DeviceChannel.class);

        ChannelSelectorList list = host.getFileHelper().createResult().fromJson(state.getString("values"), ChannelSelectorList.class);
        // A missing or unparsable values entry leaves the list unchanged, so it may stay empty.
        if (list != null) {
            this.values.addAll(list.items);
        }
        Collections.sort(this.values, new GridLayout2.SecondaryOrderComparator(host.getLocaleFormatter()));
        this.labels = new ArrayList();
        for (DeviceChannel item : this.values) {
            // A channelId of 0 gets a fixed preference string instead of a formatted delta label;
            // each label sits at the same index as its value.
            if (item.channelId != 0) {
                this.labels.add(host.getLocaleFormatter().formatDeltaLabel(item.channelId));
            } else {
                this.labels.add(host.getPrefs().getString(10, 2521, ""));
            }
        }
        // Falls back to the default when the current value is missing or no longer offered
        DeviceChannel selected = (current == null || !this.values.contains(current)) ? fallback : current;
        // indexOf gives -1 when the chosen value is null or absent, even the fallback, and
        // Math.max turns that into 0, the first sorted option. An empty list also yields 0.
        this.selectedIndex = Math.max(0, this.values.indexOf(selected));
        return true;
    }
}
