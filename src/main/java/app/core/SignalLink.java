package app.core;

/**
 * A lap range in one session store linked to a lap range in another (or the same) store, so that
 * records made for the first can be compared against the second. Ranges are given as start and
 * end along both axes (distance, time); NaN for an open end.
 */
public final class SignalLink {
    public final CacheEntry firstStore;
    public final double firstStartX;
    public final double firstEndX;
    public final double firstStartY;
    public final double firstEndY;
    public final CacheEntry secondStore;
    public final double secondStartX;
    public final double secondEndX;
    public final double secondStartY;
    public final double secondEndY;
    public final boolean mirrored;

    public SignalLink(final CacheEntry firstStore, final double firstStartX, final double firstEndX, final double firstStartY, final double firstEndY,
                      final CacheEntry secondStore, final double secondStartX, final double secondEndX, final double secondStartY, final double secondEndY,
                      final boolean mirrored) {
        this.firstStore = firstStore;
        this.firstStartX = firstStartX;
        this.firstEndX = firstEndX;
        this.firstStartY = firstStartY;
        this.firstEndY = firstEndY;
        this.secondStore = secondStore;
        this.secondStartX = secondStartX;
        this.secondEndX = secondEndX;
        this.secondStartY = secondStartY;
        this.secondEndY = secondEndY;
        this.mirrored = mirrored;
    }
}
