/*
 * Executes by passing the owner's drive id to the client's remote service setOption, with a
 * StatusCallback wrapping this operation.
 */
package app.core;

final class ServiceRequest extends OperationBase
{
	private final RegistrationHolder owner;

	ServiceRequest(RegistrationHolder owner, ApiClient3 client)
	{
		super(client);
		this.owner = owner;
	}

	@Override
	public final void execute(Api.ApiClient client)
	{
		((RemoteServiceApi) ((ClientHolder)client).getService())
			.setOption(new DriveIdHolder(owner.driveId), new StatusCallback(this));
	}
}
