package app.core;

/**
 * Refreshes each element passed in; elements must be SessionState.Item.
 */
final class SessionState$1
	implements WeakList.RefConsumer
{
	private SessionState outer;

	SessionState$1(SessionState paramSessionState)
	{
		this.outer = paramSessionState;
	}

	@Override
	public final void accept(Object paramObject)
	{
		((SessionState.Item)paramObject).refresh();
	}
}
