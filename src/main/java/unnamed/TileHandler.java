package unnamed;

/**
 * Told of a tile that is about to get a stand-in image before its own has come.
 */
public interface TileHandler {
    void process(MapTile tile);
}
