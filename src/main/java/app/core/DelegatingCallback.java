/*
 * Adapts a Delegate to the Callback2 interface by passing each result event straight to the
 * wrapped delegate's onResult.
 */
package app.core;

final class DelegatingCallback implements Callback2
{
	private final Delegate delegate;

	private DelegatingCallback( Delegate delegate )
	{
		this.delegate = delegate;
	}

	static Callback2 create( final Delegate delegate )
	{
		return new DelegatingCallback( delegate );
	}

	@Override
	public final void onResult( ChangeEvent event )
	{
		this.delegate.onResult( event );
	}
}
