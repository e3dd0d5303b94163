package app.core;

final class ActionHandler extends BaseRequest {
	private final RegistrationHolder holder;

	ActionHandler(RegistrationHolder holder, ApiClient gac) {
		super(gac);
		this.holder = holder;
	}

	/**
	 * Sends the holder's drive id to the service; StatusCallback receives the result.
	 */
	@Override public final void onAction(ApiSpec.Connection connection) {
		((RemoteServiceApi) ((ClientHolder) connection).getService()).sendData(new DriveIdParcelable2(holder.driveId), new StatusCallback(this));
	}
}
