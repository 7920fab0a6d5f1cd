package unnamed;

/**
 * The tile of a layer that has no data there: never saved to the disk cache.
 */
public class PlaceholderTile extends MapTile {
    public PlaceholderTile(int x, int y, int zoom, int type) {
        super(x, y, zoom, type);
    }
}
