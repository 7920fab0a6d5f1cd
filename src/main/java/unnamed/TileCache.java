package unnamed;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The map tiles in memory, one per position, zoom and layer, least recently used dropped first
 * (never a visible one). Tiles are loaded from the disk cache, which hands them back through
 * release(tile, found).
 */
public final class TileCache implements TileHandler {
    /** The base map's layer; other layers have no data of their own. */
    public static final int BASE_LAYER = 1;
    private static final int CAPACITY = 256;

    public static TileCache instance;
    /** The tile shown where the map has no tiles. */
    public static MapTile noMapTile;

    private final LinkedHashMap<String, MapTile> tiles = new LinkedHashMap<String, MapTile>(64, 0.75f, true);
    private final TileFileCache files;

    /** files may be null: tiles then stay empty. */
    public TileCache(TileFileCache files) {
        this.files = files;
        noMapTile = new PlaceholderTile(-1, -1, 0, 0);
        noMapTile.bitmap = MapTileRenderer.noMapBitmap;
        noMapTile.flags = 1;
        noMapTile.state = 4;
        new TileWriter(this);
        instance = this;
    }

    private static String key(int x, int y, int zoom, int layerId) {
        return layerId + "/" + zoom + "/" + x + "/" + y;
    }

    /** The tile at x, y (never null): the no-map tile outside the world. */
    public synchronized MapTile get(int x, int y, int zoom, int layerId) {
        if (!Geometry.isInRange(x, y, zoom))
            return noMapTile;
        String key = key(x, y, zoom, layerId);
        MapTile tile = tiles.get(key);
        if (tile == null) {
            tile = layerId == BASE_LAYER ? new MapTile(x, y, zoom, layerId) : new PlaceholderTile(x, y, zoom, layerId);
            tiles.put(key, tile);
        }
        return tile;
    }

    /** Asks the disk cache for the tile, unless it is known not to be there. */
    public void load(MapTile tile) {
        if (files == null || tile instanceof PlaceholderTile || tile.state == 4) {
            tile.state = 4;
            return;
        }
        tile.state = 1;
        files.requestTile(tile);
        files.wakeUp();
    }

    /** Marks the tile as just used. */
    public synchronized void touch(MapTile tile) {
        tiles.get(key(tile.tileX, tile.tileY, tile.zoom, tile.type));
    }

    /** Drops the least recently used tiles beyond the capacity, visible ones kept. */
    public synchronized void release() {
        Iterator<MapTile> iterator = tiles.values().iterator();
        while (tiles.size() > CAPACITY && iterator.hasNext()) {
            MapTile tile = iterator.next();
            if (!tile.visible && !tile.busy) {
                releaseTile(tile);
                iterator.remove();
            }
        }
    }

    /**
     * A tile back from the disk cache: found with an image, it is loaded (loadMode 1) and queued
     * for the renderer's worker to draw, in place of a stand-in crop too; else it is not there.
     */
    public void release(MapTile tile, boolean found) {
        if (found && tile.decode() != null) {
            tile.loadMode = 1;
            tile.forceLoad = true;
            tile.state = 3;
        } else {
            tile.state = found ? 4 : 5;
        }
    }

    public synchronized void close() {
        if (files != null)
            files.stopThread(false);
        tiles.clear();
    }

    public TileHandler getHandler() {
        return this;
    }

    /** A tile about to show a crop of its parent still gets its own image loaded. */
    @Override
    public void process(MapTile tile) {
        if (tile.state == 0)
            load(tile);
    }

    /** Frees the tile's bitmap, unless it is one of the shared placeholders. */
    public void releaseTile(MapTile tile) {
        Bitmap bitmap = tile.bitmap;
        if (bitmap != null && bitmap != MapTileRenderer.emptyBitmap && bitmap != MapTileRenderer.noMapBitmap
                && !bitmap.isRecycled())
            bitmap.recycle();
    }
}
