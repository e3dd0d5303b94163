package app.core;

import android.content.Context;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Draws the map's layers (the coloured track and its labels) into the tiles of a Google map tile
 * overlay. MapFragment adds the layers and redraws through invalidate.
 */
public final class OverlayView implements TileProvider {
    private final float density;
    public TileOverlay tileOverlay;
    public int tileSize;
    public float zIndex;
    public final List<Layer> layers;
    /** What getTile draws; replaced by MapFragment after each added layer. */
    public List<Layer> readOnlyLayers;
    private OverlayRenderer renderer;
    private int rendererTileSize;

    public OverlayView(Context context) {
        this.density = context == null ? 1.0F : context.getResources().getDisplayMetrics().density;
        this.layers = new ArrayList<>();
        this.readOnlyLayers = Collections.unmodifiableList(this.layers);
    }

    /** Drops the tiles drawn so far, so that the map asks for them again. */
    public void invalidate() {
        if (tileOverlay != null) {
            tileOverlay.clearTileCache();
        }
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        if (tileSize <= 0) {
            return TileProvider.NO_TILE;
        }
        byte[] data;
        synchronized (this) {
            // One renderer per tile size; it draws one tile at a time.
            if (renderer == null || rendererTileSize != tileSize) {
                renderer = new OverlayRenderer(AppSingleton.getInstance().getImageSourceFactory(), tileSize, density);
                rendererTileSize = tileSize;
            }
            data = renderer.renderToBytes(readOnlyLayers, x, y, zoom);
        }
        // A tile where no layer drew anything is left empty.
        return data != null ? new Tile(tileSize, tileSize, data) : TileProvider.NO_TILE;
    }
}
