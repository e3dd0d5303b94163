/*
 * Adapts the tile provider captured from a TileOverlayOptions at construction to ItemFactory,
 * forwarding tile coordinates and zoom. A RemoteException from that provider yields a null item.
 */
package app.core;

import android.os.RemoteException;

final class RemoteTileAdapter implements ItemFactory
{
	private final TileOverlayOptions client;
	private final RemoteTiles remote;

	RemoteTileAdapter( TileOverlayOptions client )
	{
		this.client = client;
		this.remote = this.client.tileProvider;
	}

	public final Item createItem( int tileX, int tileY, int zoom )
	{
		Item item = null;

		try
		{
			item = this.remote.createItem( tileX, tileY, zoom );
		}
		catch ( RemoteException re )
		{
		}

		return item;
	}
}
