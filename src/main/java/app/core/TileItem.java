/*
 * Element of type Tile; OverlayLayer's draw renders map tiles for it.
 */
package app.core;

public final class TileItem extends Element {

    public TileItem() {
        super(Element.ItemType.Tile);
    }

}
