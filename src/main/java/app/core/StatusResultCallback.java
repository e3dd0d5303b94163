package app.core;

import com.google.android.gms.common.api.Status;

import java.util.concurrent.TimeUnit;

final class StatusResultCallback implements PendingResult.StatusCallback
{
	private final PendingResult client;
	private final ResultHolder2 callback;
	private final Update.ResultMapper resultConverter;
	private final Update.StatusCallback statusConverter;

	StatusResultCallback( PendingResult client, ResultHolder2 callback,
						  Update.ResultMapper resultConverter,
						  Update.StatusCallback statusConverter )
	{
		this.client = client;
		this.callback = callback;
		this.resultConverter = resultConverter;
		this.statusConverter = statusConverter;
	}

	@Override
	public final void onStatus( Status status )
	{
		// Only when ᵙ() holds is the client's result fetched, with a zero timeout, and mapped;
		// otherwise the status itself becomes the error.
		if ( status.ᵙ() )
		{
			Result result = client.await( 0L, TimeUnit.MILLISECONDS );
			callback.setResult( resultConverter.apply( result ) );
		}
		else
			callback.setError( statusConverter.onStatusResult( status ) );
	}
}
