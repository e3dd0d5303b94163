// Stand-in for Google Maps (com.google.android.gms.maps.model.TileOverlay), which no registry
// serves: a layer of tiles that the map asks its provider for and keeps until cleared.
package com.google.android.gms.maps.model;

import java.util.HashMap;
import java.util.Map;

public final class TileOverlay {
    private final ShapeOwner owner;
    private final TileProvider provider;
    private float zIndex;
    private final Map<Long, Tile> cache = new HashMap<>();

    public TileOverlay(TileOverlayOptions options, ShapeOwner owner) {
        this.owner = owner;
        this.provider = options.tileProvider;
        this.zIndex = options.zIndex;
    }

    public void remove() {
        owner.removed(this);
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        owner.changed();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void clearTileCache() {
        cache.clear();
        owner.changed();
    }

    /** The tile at (x, y, zoom), asked of the provider once and kept until the cache is cleared. */
    public Tile getTile(int x, int y, int zoom) {
        long key = ((long) zoom << 58) | ((long) x << 29) | (long) y;
        Tile tile = cache.get(key);
        if (tile == null && provider != null) {
            tile = provider.getTile(x, y, zoom);
            if (tile != null) {
                cache.put(key, tile);
            }
        }
        return tile;
    }
}
