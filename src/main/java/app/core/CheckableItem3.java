/*
 * A checkbox row that shows and sets the owning VehicleScreen's standardChannelsVisible flag. Its
 * title and subtitle are fixed strings taken from preferences.
 */
package app.core;

public final class CheckableItem3 extends ListItem {
    private final AppContext context;
    final VehicleScreen owner;

    public CheckableItem3(VehicleScreen owner, int n) {
        // Calls the base ListItem with the fixed kind 4 and value 2; n is the caller's third
        // value.
        super(4, 2, n);
        this.context = owner.appContext;
        this.owner = owner;
    }

    @Override
    public final String getTitle() {
        return context.getPrefs().getString(10, 3410, "");
    }

    @Override
    public final String getSubtitle() {
        return context.getPrefs().getString(10, 3411, "");
    }

    @Override
    public final CheckableItem getIcon() {
        final CheckableItem3 item = this;
        return new CheckableItem() {
            @Override
            public final boolean isChecked() {
                return item.owner.standardChannelsVisible;
            }

            @Override
            public final void setChecked(boolean checked) {
                // The flag is set first, so the rebuild sees the new value. The item list is then
                // rebuilt before list listeners are told, because they read the rebuilt items.
                // After that the channels are refreshed and this row redraws its check state.
                item.owner.standardChannelsVisible = checked;
                item.owner.rebuildItems();
                item.owner.listener2.onItemsChanged();
                item.owner.refreshChannels();
                ListItem.Listener listener = item.listenerRef != null ? item.listenerRef.get() : null;
                if (listener != null) {
                    listener.onItemChanged();
                }
            }
        };
    }
}
