/*
 * List row for picking one DeviceChannel, which is stored as JSON in a Preference. Tapping the
 * start icon packs the id, the options, the current value, the default and the title into a
 * KeyValueStore and opens the picker through showTrack. The result comes back through onAction
 * with type 15 and is matched by preference id. updateSummary rebuilds the subtitle from the
 * stored JSON.
 */
package app.core;

import java.util.Collection;

public final class ListSetting2 extends ListItem {

    final AppContext context;
    final String title;
    final Preference preference;
    final Collection<DeviceChannel> options;
    final DeviceChannel defaultOption;
    final ItemListAdapter host;
    private final FormatSettings2 strings;

    private String summaryText;

    public ListSetting2(final ItemListAdapter host, final Preference preference, final Collection<DeviceChannel> options,
                        final DeviceChannel defaultOption, final String title,
                        final int viewType, final int drawableId) {
        // Passes the fixed kind 9 to ListItem; context and strings must be set before
        // updateSummary runs.
        super(9, viewType, drawableId);
        this.context = host.getSessionInfo();
        this.strings = this.context.getPrefs();

        this.preference = preference;
        this.title = title;
        this.options = options;
        this.defaultOption = defaultOption;
        this.host = host;

        // Runs last, because updateSummary reads options, defaultOption, strings and context.
        this.updateSummary();
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getSubtitle() {
        return this.summaryText;
    }

    @Override
    public Action2 getStartIcon() {
        return new Action2() {
            @Override
            public void execute(Object argument) {
                final HomeNavigator navigator = ListSetting2.this.host.screen;
                final AppContext context = ListSetting2.this.context;
                final String id = ListSetting2.this.preference.getId();
                final Collection<DeviceChannel> options = ListSetting2.this.options;
                // The raw stored JSON string is passed through unchanged as currentValue.
                final String value = ListSetting2.this.preference.getString();
                final DeviceChannel defaultValue = ListSetting2.this.defaultOption;
                final String title = ListSetting2.this.title;
                // Every value travels as a string. The options are wrapped in ChannelSelectorList
                // so the whole collection becomes one JSON object, and the default channel is
                // serialized separately.
                final KeyValueStore store = context.createEmptyBundleHolder();
                store.putString("id", id);
                store.putString("values", context.getFileHelper().createResult().toJson(new ChannelSelectorList(options), ChannelSelectorList.class));
                store.putString("currentValue", value);
                store.putString("defaultValue", context.getFileHelper().createResult().toJson(defaultValue, DeviceChannel.class));
                store.putString("title", title);
                navigator.showTrack(store);
            }
        };
    }

    @Override
    public boolean onAction(final KeyValueStore store, int type) {
        final String id;

        // Only results of type 15 that carry this row's preference id are handled; it returns true
        // only when it consumes the result.
        if (type == 15) {
            id = store.getString("id");
            if (this.preference.getId().equals(id)) {
                final String value = store.getString("currentValue");
                // If currentValue is missing, the old preference is kept, but the summary is still
                // refreshed and the listener is still notified.
                if (value != null) {
                    this.preference.setString(value);
                }
                this.updateSummary();
                // listenerRef may be unset or its target may be gone; in both cases no
                // notification is sent.
                if (this.listenerRef != null) {
                    Listener listener = this.listenerRef.get();
                    if (listener != null) {
                        listener.onItemChanged();
                    }
                }
                return true;
            }
        }

        return false;
    }

    private void updateSummary() {
        final DeviceChannel current = this.context.getFileHelper().createResult().fromJson(this.preference.getString(), DeviceChannel.class);
        // A stored channel that is no longer offered falls back to the default one.
        final DeviceChannel selected = current != null && !this.options.contains(current) ? this.defaultOption : current;
        // If fromJson yields null, or the channelId is 0, this counts as no selection and the
        // placeholder string from strings is shown instead of a formatted channel label.
        final boolean notSelected = (selected == null || selected.channelId == 0);
        this.summaryText = notSelected ? this.strings.getString(10, 2521, "")
                : this.context.getLocaleFormatter().formatDeltaLabel(selected.channelId);
    }

}
