package app.core;

public final class VehicleScreen$5 extends CheckableItem2 {

	private VehicleScreen owner;
	/**
	 * Setting isLocal first means the store is always written here, before the listener learns the
	 * profile changed.
	 */
	@Override
	public final void execute(final Object parameter)	{	    			
		this.owner.isLocal = true;
		if(this.owner.isLocal){
			this.owner.appContext.profileStore.update(this.owner.vehicleProfile);
			this.owner.appContext.profileStore.save();
		}
		this.owner.listener2.onProfileChanged();
	}

	/**
	 * Visible only while the profile is not local.
	 */
	@Override
	public final boolean isVisible() {
		return !this.owner.isLocal;
	}
	
	public VehicleScreen$5(VehicleScreen owner){
		super();
		this.owner = owner;
	}

}
