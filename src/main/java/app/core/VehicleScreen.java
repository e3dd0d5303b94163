/*
 * Screen that lists a vehicle profile for editing: its info records, protocol and init settings,
 * and per-mode channel groups whose live values come from the connection. The profile travels as
 * JSON through the state bundle (createArguments, restoreState, saveState), and rebuildItems turns
 * it into the sorted items list. Edits write back into vehicleProfile and, only when isLocal is
 * set, into appContext.profileStore. While resumed, the screen sits in the session channel's
 * listeners, so onResponse can set channel subtitles, and RefreshTask repaints connection status
 * rows each second. pause undoes both of these, and start and stop acquire and release the
 * session.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class VehicleScreen extends ItemListAdapter implements ResponseDispatcher.ResponseListener
{
	/**
	 * When true, rebuildItems also lists the built-in default channels; this flag is saved and
	 * restored with the screen state.
	 */
	public boolean standardChannelsVisible;
	/**
	 * Every edit path here persists through profileStore only when this is true; it also decides
	 * whether ShareAction or SaveAction is visible.
	 */
	public boolean isLocal;
	public ChannelRegistry vehicleProfile;
	public final ChannelsListener listener2;
	public final ConnectionSession session;
	private final FormatSettings2 strings;
	/**
	 * A single instance, so that pause can cancel it with removeCallbacks.
	 */
	final RefreshTask refreshTask;
	final TaskExecutor scheduler;
	public final FrameSink preferences;
	public final ChannelStore channelStore;
    @Override
    public final AppContext getSessionInfo() {
        return appContext;
    }

    public interface ChannelsListener extends ItemListener
    {
        void onProfileChanged();
    }

    public VehicleScreen(final AppContext app, final HomeNavigator screen2, final ChannelsListener listener) {
        super(app, screen2, (ItemListener)listener);
        listener2 = listener;
        session = appContext.session;
        strings = appContext.getPrefs();
        refreshTask = new RefreshTask();
        scheduler = appContext.getFileHelper().createTask();
        preferences = appContext.getFileHelper().getSettings().getFrameSink();
        DeviceInfo2.describeFields(preferences);
        channelStore = DeviceInfo2.getRawField(preferences);
    }

    @Override
    public final boolean restoreState(final KeyValueStore restoredState, final KeyValueStore savedInstanceState) {
        // Saved instance state takes precedence over the arguments bundle; both use the keys
        // written by saveState.
        final KeyValueStore sessionState = (savedInstanceState != null) ? savedInstanceState : restoredState;
        vehicleProfile = appContext.getFileHelper().createResult().fromJson(sessionState.getString("vehicleProfile"), ChannelRegistry.class);
        isLocal = sessionState.getBoolean("isLocal", false);
        standardChannelsVisible = sessionState.getBoolean("standardChannelsVisible", false);
        // When decoding yields no profile, the method reports failure and leaves items untouched,
        // although the two flags are still assigned.
        if (vehicleProfile == null) {
            return false;
        }
        rebuildItems();
        return true;
    }

    @Override
    public final void start() {
        session.acquire();
    }

    @Override
    public final void resume() {
        // Registration and the dirty mark need a live channel, while refreshChannels and the
        // refresh timer run either way.
        if (session.channel != null) {
            session.channel.listeners.add(this);
            screen.setDirty(true);
        }
        refreshChannels();
        scheduler.post(refreshTask);
    }

    @Override
    public final void pause() {
        if (session.channel != null) {
            session.channel.listeners.remove(this);
        }
        // Removing the callback ends the RefreshTask chain, which would otherwise keep reposting
        // itself after pause.
        scheduler.removeCallbacks(refreshTask);
    }

    @Override
    public final void stop() {
        session.release();
        // The connection is torn down only when the navigator's canSave reports true; otherwise
        // the session is only released.
        if (screen.canSave()) {
            session.disconnect();
            session.connection = null;
        }
    }

    @Override
    public final KeyValueStore saveState() {
        final KeyValueStore bundle = appContext.createEmptyBundleHolder();
        bundle.putString("vehicleProfile", appContext.getFileHelper().createResult().toJson(vehicleProfile, ChannelRegistry.class));
        bundle.putBoolean("isLocal", isLocal);
        bundle.putBoolean("standardChannelsVisible", standardChannelsVisible);
        return bundle;
    }

    /**
     * Builds the bundle that restoreState reads for a fresh screen; standardChannelsVisible is
     * left out, so it defaults to false and the default channels start hidden.
     */
    public static KeyValueStore createArguments(final AppContext app, final ChannelRegistry group, final boolean isLocal) {
        final KeyValueStore bundle = app.createEmptyBundleHolder();
        bundle.putString("vehicleProfile", app.getFileHelper().createResult().toJson(group, ChannelRegistry.class));
        bundle.putBoolean("isLocal", isLocal);
        return bundle;
    }

    public void rebuildItems() {
        // Rebuilds from scratch. Rows are added in sections, and the final sort decides the
        // display order.
        items.clear();
        final String vehPropTitle = strings.getString(10, 3401, "");
        items.add(new TitledEntry(vehPropTitle, 0));
        final Collection<InfoRecord> values = vehicleProfile.infoById.values();
        for (final InfoRecord channel : new ArrayList<InfoRecord>(values)) {
            items.add(new ChannelEntry(this, vehicleProfile, channel));
        }
        items.add(new AddInfoItem(this, vehicleProfile));
        final ArrayList<Integer> modeIds = new ArrayList<Integer>();
        final ArrayList<String> modeNames = new ArrayList<String>();
        // Offers ids 0 to 9 inclusive, each labelled by getProtocolName; IntSetting binds the
        // choice to vehicleProfile.obdProtocol.
        for (int i = 0; i <= 9; ++i) {
            modeIds.add(i);
            modeNames.add(appContext.getLocaleFormatter().getProtocolName(i));
        }
        final IntSetting intSetting = new IntSetting();
        final String protTitle = strings.getString(10, 3407, "");
        items.add(new ChoiceItem(intSetting, protTitle, modeIds, null, modeNames, 1, 1));
        final StringSetting stringSetting = new StringSetting();
        final String initTitle = strings.getString(10, 3408, "");
        final String initSummary = strings.getString(10, 3409, "");
        // The summary pattern is filled with a fixed sample command text, while StringSetting
        // reads and writes the actual value as obdElmInit.
        items.add(new TextInputItem(this, stringSetting, initTitle, String.format(initSummary, "ATSP4\\nATIIA13\\nATIB96\\nATSH8113f1\\nATSW00\\nATAT2"), TextField.InputType.Text, 1, 2));
        final String modeChannelTitle = appContext.getLocaleFormatter().getModeName(5);
        final String vehPropTitle2 = strings.getString(10, 3402, "");
        items.add(new TitledEntry(String.format(vehPropTitle2, modeChannelTitle), 1));
        // groupStart numbers the successive rows. With a mode-5 device found, CheckableItem3 gets
        // 6, default channels 7, profile channels 8, the mode-12 status row 9 and its channels 10;
        // without that device, each value is one lower.
        int groupStart = 5;
        items.add(new SortedChannelItem(this, 3, vehicleProfile, 2));
        items.add(new SortedChannelItem(this, 4, vehicleProfile, 1));
        // The mode-5 status row and the whole mode-12 block appear only when findDevice returns a
        // device for that mode.
        final PendingRequest dev = appContext.model.findDevice(5);
        if (dev != null) {
            items.add(new ConnectionStatusItem(this, 1, 5, dev));
            ++groupStart;
        }
        items.add(new CheckableItem3(this, groupStart));
        ++groupStart;
        final String mode1Title = appContext.getLocaleFormatter().getModeName(5);
        final String vehPropTitle3 = strings.getString(10, 3404, "");
        items.add(new TitledEntry(String.format(vehPropTitle3, mode1Title), 2));
        if (standardChannelsVisible) {
            final List<DeviceInfo2> defaultChannels = ChannelRegistry.createDefaultChannels();
            for (final DeviceInfo2 info : defaultChannels) {
                items.add(new ChannelItem2(2, groupStart, this, vehicleProfile, info, true));
            }
        }
        ++groupStart;
        final List<DeviceInfo2> channels = vehicleProfile.getChannels(5, false);
        for (final DeviceInfo2 info2 : channels) {
            items.add(new ChannelItem2(2, groupStart, this, vehicleProfile, info2, false));
        }
        ++groupStart;
        items.add(new ChannelItem(this, 2, vehicleProfile, 5));
        final PendingRequest newDeviceInfo = appContext.model.findDevice(12);
        if (newDeviceInfo != null) {
            final String newChannelTitle = appContext.getLocaleFormatter().getModeName(12);
            final String vehPropTitle4 = strings.getString(10, 3402, "");
            items.add(new TitledEntry(String.format(vehPropTitle4, newChannelTitle), 3));
            items.add(new ConnectionStatusItem(this, 3, groupStart++, newDeviceInfo));
            final String mode2Title = appContext.getLocaleFormatter().getModeName(12);
            final String vehPropTitle5 = strings.getString(10, 3404, "");
            items.add(new TitledEntry(String.format(vehPropTitle5, mode2Title), 4));
            final List<DeviceInfo2> channels2 = vehicleProfile.getChannels(12, false);
            for (final DeviceInfo2 info3 : channels2) {
                items.add(new ChannelItem2(4, groupStart, this, vehicleProfile, info3, false));
            }
            items.add(new ChannelItem(this, 4, vehicleProfile, 12));
        }
        // Orders the rows by ListItem's natural ordering, not by the order in which they were
        // added above.
        Collections.sort(items);
    }

    @Override
    public final int getItemType(final int position) {
        return items.get(position).kind;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    public void refreshChannels() {
        // The per-channel requests are bracketed between refreshAll and resetAll. Every
        // ChannelItem2 row, whether it shows a default or a profile channel, gets
        // sendRequest(channel, 0).
        appContext.connectionManager.refreshAll();
        final List<ListItem> vi = items;
        for (final Object consumer3 : vi) {
            final ListItem item = (ListItem)consumer3;
            if (item instanceof ChannelItem2) {
                final DeviceInfo2 actualChannel = ((ChannelItem2)item).channel;
                appContext.connectionManager.sendRequest(actualChannel, 0);
            }
        }
        appContext.connectionManager.resetAll();
    }

    public final void saveChannel(final int originalChannelId, final DeviceInfo2 newChannelInfo) {
        // A new channel id of 0 is ignored, so nothing is stored, rebuilt or saved.
        if (newChannelInfo.channelId != 0) {
            // Removing the old key first keeps an edit that changes the id from leaving a stale
            // entry. For example, editing id 7 into id 9 removes key 7 and then puts key 9. Both
            // calls use the new channel's deviceType, so the old id is looked up in the new mode's
            // map.
            if (originalChannelId != 0) {
                vehicleProfile.getOrCreateModeChannels(newChannelInfo.deviceType).remove(originalChannelId);
            }
            vehicleProfile.getOrCreateModeChannels(newChannelInfo.deviceType).put(newChannelInfo.channelId, newChannelInfo);
            // Rows are rebuilt before the listener is notified, so it sees the new list;
            // refreshChannels then requests values for the new rows.
            rebuildItems();
            listener2.onItemsChanged();
            if (isLocal) {
                appContext.profileStore.update(vehicleProfile);
                appContext.profileStore.save();
            }
            refreshChannels();
        }
    }

    @Override
    public final void onResponse(final int pid, final byte[] bytes, final String string) {
        // Matches rows by channel pid, and every matching row is updated, not just the first.
        for (final ListItem consumer1 : items) {
            if (consumer1 instanceof ChannelItem2) {
                final ChannelItem2 di = (ChannelItem2)consumer1;
                if (di.channel.pid == pid) {
                    // A byte payload is written into the row's settings store and its decoded
                    // sample is formatted. Rows without detail format NaN. A text payload replaces
                    // the subtitle unchanged.
                    if (bytes != null) {
                        double val = Double.NaN;
                        if (di.detail != null) {
                            final ChannelStore currentInst = di.settings;
                            currentInst.write(bytes, 0, bytes.length);
                            val = di.detail.sample.value();
                        }
                        di.subtitle = di.parent.appContext.getLocaleFormatter().formatValue(val, di.channel.channelId, true);
                    }
                    else {
                        di.subtitle = string;
                    }
                    // Rows with no listener, or whose reference has been cleared, get the new
                    // subtitle but no change notification.
                    if (di.listenerRef == null) {
                        continue;
                    }
                    final ListItem.Listener l = di.listenerRef.get();
                    if (l == null) {
                        continue;
                    }
                    l.onItemChanged();
                }
            }
        }
    }

    /**
     * Binds the init text row to vehicleProfile.obdElmInit, and each set persists the profile when
     * it is local.
     */
    final class StringSetting extends IdentifiedStub
    {
        private StringSetting() {}

        @Override
        public final String getString() {
            return vehicleProfile.obdElmInit;
        }

        @Override
        public final void setString(final String value) {
            vehicleProfile.obdElmInit = value;
            if (isLocal) {
                appContext.profileStore.update(vehicleProfile);
                appContext.profileStore.save();
            }
        }
    }

    /**
     * Binds the protocol choice row to vehicleProfile.obdProtocol, with the same save rule as
     * StringSetting.
     */
    final class IntSetting extends IdentifiedStub
    {
        private IntSetting() {}

        @Override
        public final int getInt() {
            return vehicleProfile.obdProtocol;
        }

        @Override
        public final void setInt(final int value) {
            vehicleProfile.obdProtocol = value;
            if (isLocal) {
                appContext.profileStore.update(vehicleProfile);
                appContext.profileStore.save();
            }
        }
    }

    final class RefreshTask implements Runnable
    {
        private RefreshTask() {}

        @Override
        public final void run() {
        	// Notifies the live listener of each ConnectionStatusItem so status rows repaint;
        	// other rows are left alone.
        	final List<ListItem> list = items;
            for (final Object consumer40 : list) {
                final ListItem item = (ListItem)consumer40;
                if (item instanceof ConnectionStatusItem) {
                    final ConnectionStatusItem cs = (ConnectionStatusItem)item;
                    if (cs.listenerRef == null) {
                        continue;
                    }
                    final ListItem.Listener l = cs.listenerRef.get();
                    if (l == null) {
                        continue;
                    }
                    l.onItemChanged();
                }
            }
            // Keeps refreshing the connection status once per second until paused.
            scheduler.postDelayed(refreshTask, 1000);
        }
    }

/**
 * Confirmation callback that deletes an info record: it removes the record from infoById by its
 * infoId, drops its row and persists the profile when local. It does not re-request channel
 * values.
 */
public static final class EntryConfirmListener implements HomeNavigator.Callback {

	private VehicleScreen owner;
	private ChannelEntry entry;
	@Override
	public final void run2() {
		owner.vehicleProfile.infoById.remove(entry.channel.infoId);
		owner.removeItem(entry);
		if(owner.isLocal){
			owner.appContext.profileStore.update(owner.vehicleProfile);
			owner.appContext.profileStore.save();
		}
	}
	
	public EntryConfirmListener(VehicleScreen owner, ChannelEntry entry) {
		super();
		this.owner = owner;
		this.entry = entry;
	}

	
}

public static final class ShareAction extends CheckableItem2 {

	private VehicleScreen owner;
	@Override
	public final void execute(final Object parameter) {	    			
		// Opens the info screen with the profile as JSON, under the same vehicleProfile key that
		// saveState uses.
		final HomeNavigator navigator = owner.screen;
		final AppContext app = owner.appContext;
		final ChannelRegistry profile = owner.vehicleProfile;
		final KeyValueStore bundle = app.createEmptyBundleHolder();
		final String profileJson = app.getFileHelper().createResult().toJson(profile, ChannelRegistry.class);
		bundle.putString("vehicleProfile", profileJson);
		navigator.showInfo(bundle);
	}

	/**
	 * Shown only for local profiles; SaveAction covers the opposite case.
	 */
	@Override
	public final boolean isVisible() {
		return owner.isLocal;
		}
	
	public ShareAction(VehicleScreen owner){
		super();
		this.owner = owner;
	}
}

public static final class SaveAction extends CheckableItem2 {

	private VehicleScreen owner;
	@Override
	public final void execute(final Object parameter)	{	    			
		// Setting isLocal first means the profile is stored now, and every later edit on this
		// screen is persisted too. From then on isVisible hides this action and ShareAction shows
		// instead.
		this.owner.isLocal = true;
		if(this.owner.isLocal){
			this.owner.appContext.profileStore.update(this.owner.vehicleProfile);
			this.owner.appContext.profileStore.save();
		}
		// Tells the owner's listener that the profile has become local.
		this.owner.listener2.onProfileChanged();
	}

	@Override
	public final boolean isVisible() {
		return !this.owner.isLocal;
	}
	
	public SaveAction(VehicleScreen owner){
		super();
		this.owner = owner;
	}

}
}
