package app.core;

/**
 * One rendered tile of the app's own map, as TileLoader2 stores it in the tile cache: its image
 * (null when no layer drew on it) and where it sits.
 */
public final class MarkerStyle {
    public PixelBuffer bitmap;
    /** Tile column. */
    public final int rowCount;
    /** Tile row. */
    public final int columnCount;
    /** Zoom level. */
    public final int version;

    public MarkerStyle(PixelBuffer bitmap, int rowCount, int columnCount, int version) {
        this.bitmap = bitmap;
        this.rowCount = rowCount;
        this.columnCount = columnCount;
        this.version = version;
    }
}
