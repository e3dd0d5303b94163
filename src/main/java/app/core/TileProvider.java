/*
 * Loader for Tile values, fed by a TileDataSource over the context.
 */
package app.core;

public final class TileProvider
        extends BaseLoader<Tile> {
    public TileProvider(final HostContext context) {
        super(context, new TileDataSource(context));
    }
}
