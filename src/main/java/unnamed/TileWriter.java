package unnamed;

/**
 * Gives the rasterizer the cache that takes back the bitmaps it drops.
 */
public final class TileWriter {
    public static TileWriter writer;
    private final TileCache cache;

    TileWriter(TileCache cache) {
        this.cache = cache;
        writer = this;
    }

    public TileCache getCache() {
        return cache;
    }
}
