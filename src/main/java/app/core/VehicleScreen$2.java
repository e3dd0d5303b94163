package app.core;

public final class VehicleScreen$2 extends CheckableItem2 {

	private VehicleScreen owner;
	/**
	 * Opens the info screen with the profile serialized under the "vehicleProfile" key, the same
	 * key restoreState reads.
	 */
	@Override
	public final void execute(final Object parameter) {	    			
		final HomeNavigator navigator = owner.screen;
		final AppContext app = owner.appContext;
		final ChannelRegistry profile = owner.vehicleProfile;
		final KeyValueStore bundle = app.createEmptyBundleHolder();
		final String profileJson = app.getFileHelper().createResult().toJson(profile, ChannelRegistry.class);
		bundle.putString("vehicleProfile", profileJson);
		navigator.showInfo(bundle);
	}

	/**
	 * Shown only for local profiles; VehicleScreen$5 covers the opposite case.
	 */
	@Override
	public final boolean isVisible() {
		return owner.isLocal;
		}
	
	public VehicleScreen$2(VehicleScreen owner){
		super();
		this.owner = owner;
	}
}
