package app.core;

/**
 * Cancels the specified cancellable request operation.
 */
final class CancelOperation extends Unregistrar
{
	/** The cancellable request to cancel. */
	private final CancelableRequest cancellable;
	
	
	/** Creates a cancel operation. */
	CancelOperation(ClientContext clientContext, ListenerRegistration.ListenerKey listenerKey, CancelableRequest cancellable)
	{
		super(listenerKey);
		this.cancellable = cancellable;
	}
	
	@Override public void execute(ServiceApi.ApiClient client, ResultHolder2 resultHolder)
	{
		// The value returned by cancel() becomes the result of this operation.
		resultHolder.setResult(cancellable.cancel());
	}
}
