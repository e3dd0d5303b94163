package app.core;

public final class VehicleScreen$1 implements HomeNavigator.Callback {

	private VehicleScreen owner;
	private ChannelEntry entry;
	/**
	 * Removes the entry's info by its channel id, then its row. The store is written only for a
	 * local profile.
	 */
	@Override
	public final void run2() {
		owner.vehicleProfile.infoById.remove(entry.channel.id);
		owner.removeItem(entry);
		if(owner.isLocal){
			owner.appContext.profileStore.update(owner.vehicleProfile);
			owner.appContext.profileStore.save();
		}
	}
	
	public VehicleScreen$1(VehicleScreen owner, ChannelEntry entry) {
		super();
		this.owner = owner;
		this.entry = entry;
	}

	
}
