/*
 * Runs map tiles through the disk cache, the in-memory tile cache and the renderer, under
 * Robolectric with native graphics on a 256-pixel map view. Each test saves one-colour 128-pixel
 * tiles with save and flushes them. It then reads them back through TileFileCache.requestTile plus
 * wakeUp, or through TileCache.load, while waitFor polls the tile's state and runs the main
 * looper. State 3 is taken as a read that found data and state 4 as one that found none. Rendering
 * tests centre the map on a tile corner so that four tiles fill the view, then sample each tile's
 * middle pixel.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.utils.CoordConversion;

/**
 * Map tiles through the disk cache (with its native part), the tile cache and the renderer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileCacheTest {
    /**
     * The view's side in pixels is two 128-pixel tiles, so a view centred on a tile corner shows
     * exactly four tiles.
     */
    private static final int SIZE = 256;
    /**
     * The colours are opaque, so a PNG round trip gives the same pixel values back.
     */
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, YELLOW = 0xFFFFFF00;

    private MapController controller;
    private TileFileCache files;
    private TileCache cache;
    private MapTileRenderer renderer;

    @Before
    public void setUp() throws Exception {
        MapView view = new MapView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, SIZE, SIZE);
        controller = view.getMapController();
        files = new TileFileCache(RuntimeEnvironment.getApplication());
        cache = new TileCache(files);
        renderer = new MapTileRenderer(controller, controller.d(), cache);
        // the cache's worker starts with the first request: once it answers, flushes are heard
        read(new MapTile(0, 0, 0, TileCache.BASE_LAYER));
    }

    @After
    public void tearDown() throws Exception {
        // Version 1 is put back without dropping files, since a test may have switched to version
        // 2. The worker thread that the renderer hands back is joined for up to two seconds.
        files.setVersion(1, false);
        Thread worker = renderer.shutdown();
        if (worker != null)
            worker.join(2000);
    }

    /**
     * Polls the condition every 20 ms for up to 20 s and throws an AssertionError naming what was
     * awaited on timeout. Each round idles the main looper so that posted work, such as the
     * delayed end of a zoom step in setZoomCurrent, gets to run.
     */
    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A tile's data as the cache keeps it: the 38-byte header, then a one-colour PNG. */
    static byte[] tileData(int color) {
        Bitmap image = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The header gets the magic at 0, shorts of 1 at 4, 6 and 24, an int of 1 at 30 and the
        // PNG length at 34; its other bytes stay zero and the PNG starts at byte 38.
        byte[] data = new byte[38 + png.size()];
        ByteUtil.writeInt(MapTile.tileMagic, data, 0);
        ByteUtil.writeShort(1, data, 4);
        ByteUtil.writeShort(1, data, 6);
        ByteUtil.writeShort(1, data, 24);
        ByteUtil.writeInt(1, data, 30);
        ByteUtil.writeInt(png.size(), data, 34);
        System.arraycopy(png.toByteArray(), 0, data, 38, png.size());
        return data;
    }

    private void save(int x, int y, int zoom, int color) {
        MapTile tile = new MapTile(x, y, zoom, TileCache.BASE_LAYER);
        tile.setData(tileData(color));
        files.saveTile(tile);
    }

    private MapTile read(MapTile tile) throws Exception {
        files.requestTile(tile);
        files.wakeUp();
        // States 3 and 4 both end the wait, so callers must check which one came.
        waitFor("the read", () -> tile.state >= 3);
        return tile;
    }

    @Test
    public void savedTilesComeBackWithTheirBytesAndANewVersionDropsTheOldFiles() throws Exception {
        byte[] data = tileData(RED);
        MapTile saved = new MapTile(600, 300, 10, TileCache.BASE_LAYER);
        saved.setData(data);
        files.saveTile(saved);
        save(601, 300, 10, GREEN);
        files.flush();

        // The first tile goes through TileCache.load, so this test covers both read paths.
        MapTile again = cache.get(600, 300, 10, TileCache.BASE_LAYER);
        cache.load(again);
        waitFor("the tile", () -> again.state == 3);
        assertArrayEquals(data, again.getData());
        assertEquals(RED, again.decode().getPixel(5, 5));
        assertEquals(GREEN, read(new MapTile(601, 300, 10, TileCache.BASE_LAYER)).decode().getPixel(5, 5));

        // Tile 602 was never saved, so its read ends in state 4 with no data.
        MapTile never = read(new MapTile(602, 300, 10, TileCache.BASE_LAYER));
        assertEquals(4, never.state);
        assertNull(never.getData());

        // Version 2 with true drops the stored files, so tile 600 is gone. Going back to version 1
        // without dropping still finds 601 gone, so the files were removed rather than only hidden
        // by the version.
        files.setVersion(2, true);
        assertNull(read(new MapTile(600, 300, 10, TileCache.BASE_LAYER)).getData());
        files.setVersion(1, false);
        assertNull(read(new MapTile(601, 300, 10, TileCache.BASE_LAYER)).getData());
    }

    @Test
    public void aCacheFileCutShortIsPassedOverAndSavingGoesOn() throws Exception {
        save(600, 300, 10, RED);
        files.flush();
        assertEquals(3, read(new MapTile(600, 300, 10, TileCache.BASE_LAYER)).state);
        // Tile files sit under cache/<zoom>, two levels above getCachePath; after one save at zoom
        // 10 there is exactly one file there.
        File root = new File(files.getCachePath()).getParentFile().getParentFile();
        File[] written = new File(root, "cache" + File.separator + "10").listFiles(File::isFile);
        assertEquals(1, written.length);
        try (RandomAccessFile file = new RandomAccessFile(written[0], "rw")) {
            // The file is cut to 5 bytes. A later read at the same zoom ends as not found (state
            // 4) rather than failing, and a save at zoom 12, in another folder, still reads back.
            file.setLength(5);
        }

        assertEquals(4, read(new MapTile(601, 300, 10, TileCache.BASE_LAYER)).state);
        save(2400, 1200, 12, GREEN);
        files.flush();
        assertEquals(GREEN, read(new MapTile(2400, 1200, 12, TileCache.BASE_LAYER)).decode().getPixel(5, 5));
    }

    /** Centres the map on the corner of tiles x, y and x - 1, y - 1 at the zoom. */
    private void centre(int x, int y, int zoom) {
        controller.setZoomCurrent(zoom);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        PointXY corner = new PointXY();
        // A tile is 128 pixels, so tile x starts at x << (7 + 23 - zoom) in zoom-23 pixels; for x
        // = 601 at zoom 10 that is 601 << 20 = 630194176.
        corner.x = (long) x << (7 + 23 - zoom);
        corner.y = (long) y << (7 + 23 - zoom);
        controller.setPositionAnimationTo(CoordConversion.toLL(corner));
    }

    /** The colour drawn at the middle of tile x, y. */
    private int drawnAt(Bitmap screen, int x, int y) {
        // Treats the renderer's tile x, y as the zoom pixel at the view's middle. Centred on the
        // corner of tile 601 at zoom 10, that is 76928, so tile 600 starts at 76800 - (76928 -
        // 128) = 0 and tile 601 starts at 128.
        int left = (x << 7) - (renderer.getTileX() - SIZE / 2);
        int top = (y << 7) - (renderer.getTileY() - SIZE / 2);
        return screen.getPixel(left + 64, top + 64);
    }

    private Bitmap draw() {
        Bitmap screen = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        renderer.draw(new Canvas(screen));
        return screen;
    }

    private void showTiles(int x, int y, int zoom) throws Exception {
        centre(x, y, zoom);
        renderer.setSize(SIZE, SIZE);
        // Each poll calls update so the renderer asks for the visible tiles. The wait ends when
        // the three saved tiles have bitmaps and the unsaved tile x, y has finished as not found.
        waitFor("the tiles", () -> {
            renderer.update();
            return cache.get(x - 1, y - 1, zoom, 1).bitmap != null && cache.get(x, y - 1, zoom, 1).bitmap != null
                    && cache.get(x - 1, y, zoom, 1).bitmap != null && cache.get(x, y, zoom, 1).state == 4;
        });
    }

    @Test
    public void theVisibleTilesAreDrawnAtTheirPlacesAndAMissingOneAsEmpty() throws Exception {
        // There are two places, at zoom 10 and zoom 12, and in each the bottom-right tile is left
        // unsaved.
        int[][] places = { { 601, 301, 10 }, { 2405, 1207, 12 } };
        renderer.start();
        for (int[] place : places) {
            int x = place[0], y = place[1], zoom = place[2];
            save(x - 1, y - 1, zoom, RED);
            save(x, y - 1, zoom, GREEN);
            save(x - 1, y, zoom, BLUE);
            files.flush();
            showTiles(x, y, zoom);
            Bitmap screen = draw();
            assertEquals(RED, drawnAt(screen, x - 1, y - 1));
            assertEquals(GREEN, drawnAt(screen, x, y - 1));
            assertEquals(BLUE, drawnAt(screen, x - 1, y));
            assertEquals(MapTileRenderer.emptyBitmap.getPixel(64, 64), drawnAt(screen, x, y));
        }
        // The cache's no-map tile shares the renderer's no-map bitmap.
        assertEquals(MapTileRenderer.noMapBitmap, TileCache.noMapTile.bitmap);
    }

    @Test
    public void afterAZoomStepTheParentsCropStandsInUntilTheChildComes() throws Exception {
        renderer.start();
        save(600, 300, 10, RED);
        save(1200, 600, 11, YELLOW);
        save(601, 300, 10, GREEN);
        save(600, 301, 10, BLUE);
        files.flush();
        showTiles(601, 301, 10);

        // The snapshot is taken before the zoom so zoom-10 tiles can stand in at zoom 11. Tile
        // 1201, 601 lies inside 600, 300 (1201 >> 1 = 600, 601 >> 1 = 300) and has no file, so it
        // keeps flag 4 and the red parent's crop. Tile 1200, 600 has its own yellow file, and the
        // wait ends once that file replaces its crop and clears flag 4.
        renderer.snapshotTiles();
        controller.setZoomCurrent(11);
        renderer.update();
        // Lets the zoom step's delayed end run, which clears the moving state.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        MapTile cropped = cache.get(1201, 601, 11, 1);
        MapTile child = cache.get(1200, 600, 11, 1);
        waitFor("the crop and the child", () -> {
            renderer.update();
            return cropped.bitmap != null && child.bitmap != null && (child.flags & 4) == 0;
        });
        assertEquals(4, cropped.flags & 4);
        assertEquals(RED, cropped.bitmap.getPixel(64, 64));
        assertEquals(YELLOW, child.bitmap.getPixel(64, 64));
    }

    @Test
    public void jamsOfTheTrafficLayerArePaintedOnTheShownTile() throws Exception {
        MapPackageTest.trackAcrossTheMiddle(controller.f());
        int zoom = 10;

        renderer.start();
        save(600, 300, zoom, BLUE);
        files.flush();
        centre(601, 301, zoom);
        renderer.setSize(SIZE, SIZE);
        MapTile tile = cache.get(600, 300, zoom, 1);
        // Flags 1 and 2 both set is taken as the tile having its jams painted.
        waitFor("the painted tile", () -> {
            renderer.update();
            return (tile.flags & 3) == 3;
        });
        Bitmap screen = draw();
        int tileLeft = (600 << 7) - (renderer.getTileX() - SIZE / 2);
        int tileTop = (300 << 7) - (renderer.getTileY() - SIZE / 2);
        assertEquals(RED, screen.getPixel(tileLeft + 64, tileTop + 64));
        // Forty-four pixels above the tile's middle the base tile's blue still shows, so only the
        // track's line is painted over it.
        assertEquals(BLUE, screen.getPixel(tileLeft + 64, tileTop + 20));
    }
}
