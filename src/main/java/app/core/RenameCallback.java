/*
 * Confirmation callback that deletes a channel. run2 removes the channel id from its mode's map in
 * the owner's profile and drops the row. It saves the profile only when it is local, then
 * re-requests values for the remaining channel rows.
 */
package app.core;

public final class RenameCallback implements HomeNavigator.Callback {
	
	private VehicleScreen owner;
	private ChannelItem2 item;
	
	@Override
	public final void run2() {
		final ChannelRegistry profile = owner.vehicleProfile;
		final int mode = this.item.channel.deviceType;
		final int id = this.item.channel.channelId;
		profile.getOrCreateModeChannels(mode).remove(Integer.valueOf(id));					
		this.owner.removeItem(this.item);
		if(this.owner.isLocal){
			this.owner.appContext.profileStore.update(this.owner.vehicleProfile);
			this.owner.appContext.profileStore.save();
		}
		this.owner.refreshChannels();
	}

	public RenameCallback(VehicleScreen owner, ChannelItem2 item){
		super();
		this.owner = owner;
		this.item = item;
	}

}
