/*
 * Keeps at most one traffic tile per zoom level, downloads new ones through the map kit's
 * Downloader, and selects the informer nearest the map center. refresh drives loading. It first
 * requests the style set (REQ_STYLE) and afterwards tile requests (REQ_TILE). The downloader asks
 * c for the job matching each id and hands the response to a. For tiles, a parses a JamTile and
 * passes it to storeTile, which files it by zoom and drops older layers. pendingTiles records the
 * key of the request in flight so nearby positions do not trigger duplicates; it is cleared on
 * failure. findTile serves renderers, and updateSelection reports the chosen informer to the
 * controller.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.PointF;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Handles traffic jam tiles and loading in particular
 */
public final class JamTileManager implements DownloadHandler {
    /**
     * Ids passed to downloadProccess; they come back in job.a and pick the branch in both c and a.
     */
    private static final int REQ_STYLE = 1;
    private static final int REQ_TILE = 2;
    /**
     * Zooms below this are neither requested, looked up nor used for selection.
     */
    public static int minZoom = 4;
    /**
     * Indexed by zoom, so a tile's zoom must be below 23; the lookups search up to zoom 17.
     */
    public final JamTile[] tiles;
    private final Paint paint;
    /**
     * Holds TileKey objects; requestTile clears it before adding, so at most one key is recorded
     * at a time.
     */
    private final ArrayList pendingTiles;
    private final MapController mapController;
    private final Rasterizer rasterizer;
    /**
     * Scratch point filled by refresh when converting the rotation pivot.
     */
    private PointXY tmpPoint = new PointXY();
    private TileStyleSet styleSet;
    private JamInformer selectedInformer;

    private boolean enabled;

    public JamTileManager(MapController mc) {
        mapController = mc;
        tiles = new JamTile[23];
        pendingTiles = new ArrayList();
        rasterizer = new Rasterizer(this);

        paint = new Paint();
        paint.setAntiAlias(false);
    }

    private void storeTile(JamTile tile) {
        synchronized(this) {
            // Tiles with an error or without a closed meta block are dropped, and their pending
            // key stays until a later failure clears the list.
            if(tile == null || tile.errorCode != -1 || tile.meta == null)
                return;

            tiles[tile.zoom] = tile;

            synchronized(this) {
                for (Iterator iter = pendingTiles.iterator(); iter.hasNext(); ) {
                    TileKey tk = (TileKey) iter.next();
                    // The pending key is removed only if it lies strictly inside the new tile's
                    // rectangle; a key on the border stays.
                    if (tk.zoom == tile.zoom &&
                            tk.x > tile.tileX && tk.x < tile.tileX + tile.tileWidth &&
                            tk.y > tile.tileY && tk.y < tile.tileY + tile.tileHeight) {
                        pendingTiles.remove(tk);
                        break;
                    }
                }
            }

            // get rid of outdated tiles
            final long time = tile.meta.timestamp;
            // Any layer older than the new tile is removed, so layers from different data
            // snapshots are not mixed. For example, a new timestamp 200 clears a layer stamped
            // 150, while the new tile itself, with an equal stamp, stays.
            for (int i = 0; i < tiles.length; i++) {
                JamTile tile2 = tiles[i];
                if (tile2 != null && tile2.meta.timestamp < time)
                    tiles[i] = null;
            }

            updateSelection(true);
            mapController.notifyRepaint();
        }
    }

    private boolean hasPendingTile(TileKey tk) {
        final int viewWidth = mapController.getMapViewWidth();
        final int viewHeight = mapController.getMapViewHeight();
        boolean result = false;

        // The search box spans one scaled view size each way around the key. For example, at zoom
        // 20 with a 480-wide view, w2 = 480 << 3 = 3840, so pending keys within 3840 units in x
        // suppress the request.
        final int shift = 23 - tk.zoom;
        int w2 = viewWidth << shift;
        int h2 = viewHeight << shift;
        int left = tk.x - w2;
        int top = tk.y - h2;
        int right = tk.x + w2;
        int bottom = tk.y + h2;

        synchronized(this) {
            for (Iterator iter = pendingTiles.iterator(); iter.hasNext(); ) {
                TileKey tk2 = (TileKey) iter.next();
                if (tk2.zoom == tk.zoom && tk2.x > left && tk2.x < right && tk2.y > top && tk2.y < bottom) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private void requestTile(TileKey tk) {
        // Nothing is requested before styles are loaded, below minZoom, or while a nearby key is
        // pending.
        if (styleSet == null || tk.zoom < minZoom || hasPendingTile(tk))
            return;

        // The request goes out only when Downloader.b_2 exists and its a call for "semaphores" at
        // this zoom returns true; otherwise nothing is recorded as pending.
        if (Downloader.b_2 != null && Downloader.b_2.a("semaphores", tk.zoom)) {
            synchronized(this) {
                pendingTiles.clear();
                pendingTiles.add(tk);
            }
            // The job built by c(REQ_TILE) reads the map's current key itself, not tk.
            mapController.getDownloader().downloadProccess(this, REQ_TILE);
        }
    }

    public synchronized JamTile findTile(MapTile mtile) {
        if (mtile.zoom < minZoom)
            return null;

        final int zoom = mtile.zoom;
        // Uses the exact layer if present, else the nearest layer below, replaced by the first
        // layer above only if that is strictly closer. At zoom 10, a layer at 7 loses to one at
        // 11, while layers at 9 and 11 tie and 9 is kept.
        JamTile result = tiles[zoom];

        if (result == null) {
            // nearest loaded layer below, then a closer one above
            JamTile lower = null;
            for (int i = zoom - 1; i >= minZoom; i--) {
                if (tiles[i] != null) {
                    lower = tiles[i];
                    break;
                }
            }
            result = lower;

            for (int i = zoom + 1; i <= 17; i++) {
                JamTile tf = tiles[i];
                if (tf == null)
                    continue;
                if (lower == null || zoom - lower.zoom > tf.zoom - zoom)
                    result = tf;
                break;
            }
        }

        if (result != null) {
            // The map tile's rectangle is the tile index shifted by shift + 7. For example, at
            // zoom 16 and tileX 3, shift is 7, left is 3 << 14 = 49152 and the width is 128 << 7 =
            // 16384. A layer that does not overlap gives null.
            final int shift = 23 - mtile.zoom;
            final int left = mtile.tileX << (shift + 7);
            final int top = mtile.tileY << (shift + 7);
            final int w = 128 << shift;
            final int h = 128 << shift;

            if (!ByteUtil.intersects(
                    left,
                    top, w, h,
                    result.tileX, result.tileY, result.tileWidth, result.tileHeight))
                result = null;
        }
        return result;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Enabling may start the style download or a tile request through refresh.
        refresh(false);
        mapController.notifyRepaint();
    }

    public boolean isEnabled() {
        return enabled;
    }

    // -------------------
    // loader overrides
    // -------------------
    @Override
    public boolean a(DownloadJob job, boolean flag) {
        boolean result = false;
        // Only a response where job.e equals HTTP_OK and job.f is present is parsed; anything else
        // takes the failure branch below.
        if (job.e == HttpURLConnection.HTTP_OK && job.f != null) {
            final ByteArrayInputStream bais = new ByteArrayInputStream(job.f);
            InputStream zis = null;
            switch (job.a) {
                case REQ_STYLE:
                    try {
                        if (job.f != null) {
                            // The body is unzipped only when ByteUtil.isGzip detects it; otherwise
                            // it is parsed as-is.
                            zis = ByteUtil.isGzip(job.f) ? new GZIPInputStream(bais) : bais;
                            styleSet = new TileStyleSet();
                            XmlParser.parse(styleSet, new CyrillicReader(zis));
                            // Once styles exist, an enabled manager asks at once for the tile at
                            // the map's current key.
                            if (enabled)
                                requestTile(mapController.d().b());
                            result = true;
                        }
                    } catch (Throwable th) {
                        // Resetting to null makes the next refresh download the styles again.
                        styleSet = null;
                    } finally {
                        if (zis != null) {
                            try {
                                zis.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    break;
                case REQ_TILE:
                    try {
                        zis = job.f != null ? ByteUtil.isGzip(job.f) ? new GZIPInputStream(bais) : bais : null;

                        // job.i is the tileInfo array built in c: zoom, left, top, width and
                        // height of the requested area.
                        int[] area = (int[]) job.i;
                        final JamTile tile = new JamTile(area[0], area[1], area[2], area[3], area[4]);

                        XmlParser.parse(tile, new InputStreamReader(zis));
                        storeTile(tile);
                        result = true;
                    } catch (Throwable e) {
                        // As for a failed response, so a later refresh can request again.
                        synchronized(this) {
                            // Clearing allows a later refresh to request the same area again.
                            pendingTiles.clear();
                        }
                    } finally {
                        if (zis != null) {
                            try {
                                zis.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    break;
            }

            return result;
        } else {
            synchronized(this) {
                // A failed response frees the pending slot; the selection is rechecked without
                // being cleared.
                pendingTiles.clear();
            }
            updateSelection(true);
            return false;
        }
    }

    public Rasterizer getRasterizer() {
        return rasterizer;
    }

    public void refresh(boolean force) {
        // Until styles load, refresh only requests them and does nothing else.
        if (styleSet == null && enabled) {
            mapController.getDownloader().downloadProccess(this, REQ_STYLE);
        } else {
            int mapX = 0, mapY = 0, zoom = 0;
            final MapController.Map map = mapController.d();
            // Position and zoom are read under the map's lock, so all three come from the same
            // state.
            synchronized(map) {
                mapX = map.l();
                mapY = map.m();
                zoom = map.k();

                final MapProjection proj = mapController.e();
                // When the projection is rotated, the position is rotated about the pivot, which
                // g().a converts into tmpPoint, and then rounded to integers.
                if (proj.isRotated()) {
                    mapController.g().a(proj.getPivotX(), proj.getPivotY(), tmpPoint);
                    PointF pt = proj.rotatePoint(mapX, mapY, tmpPoint.x, tmpPoint.y);
                    mapX = Math.round(pt.x);
                    mapY = Math.round(pt.y);
                }
            }

            final JamTile current = tiles[zoom];
            // A stale layer at the current zoom triggers removal of every stale layer and a
            // repaint.
            boolean updated = current != null && current.isStale();

            if (updated) {
                for (int i = 0, n = tiles.length; i < n; i++)
                    if (tiles[i] != null && tiles[i].isStale())
                        tiles[i] = null;
            }

            // checkOnly is true only when nothing was removed, so a missing covering layer then
            // keeps the previous informer.
            updateSelection(!updated);
            if (updated)
                mapController.notifyRepaint();

            // force skips the enabled and freshness checks and always goes on to requestTile.
            if (!force) {
                if (!enabled)
                    return;

                // For a fresh tile, a request follows only when the view rectangle no longer
                // overlaps the loaded area. For example, at zoom 15 a 480×800 view spans 480 << 8
                // = 122880 by 204800 units, centered on the map position.
                if (current != null && !current.isExpired()) {
                    boolean fetchMore = false;
                    if (zoom >= minZoom) {
                        final int viewWidth = mapController.getMapViewWidth();
                        final int viewHeight = mapController.getMapViewHeight();
                        final int shift = 23 - zoom;
                        final int w = viewWidth << shift;
                        final int h = viewHeight << shift;
                        final int centerX = mapX;
                        final int centerY = mapY;
                        final int left = centerX - (w >> 1);
                        final int top = centerY - (h >> 1);
                        final int jamLeft = current.tileX;
                        final int jamTop = current.tileY;

                        // fetch more once the view leaves the loaded area
                        if (!ByteUtil.intersects(
                                left,
                                top, w, h,
                                jamLeft, jamTop, current.tileWidth, current.tileHeight))
                            fetchMore = true;
                    }

                    if (!fetchMore)
                        return;
                }
            }

            // Reached when there is no tile, it has expired, force is set, or the view has left
            // the area; requestTile still applies its own filters.
            requestTile(new TileKey(mapX, mapY, zoom));
        }
    }

    protected TileStyleSet getStyles() {
        return styleSet;
    }

    @Override
    public DownloadJob c(int id) {
        switch (id) {
            case REQ_STYLE: {
                // Server index 7 serves both the style file and the tile query.
                String serverName = Downloader.getServer(7);
                String url = serverName + "/tjamstyles.gz";
                return new DownloadJob(REQ_STYLE, url, 0, null, this, null, 1000L);
            }
            case REQ_TILE: {
                // The area is three view sizes wide and high, from left − w to left + 2w. For w =
                // 3840 it spans 11520 units with the view in the middle.
                final TileKey tk = mapController.d().b();
                final int[] tileInfo = new int[6];
                tileInfo[0] = tk.zoom;

                final int viewWidth = mapController.getMapViewWidth();
                final int viewHeight = mapController.getMapViewHeight();
                final int shift = 23 - tk.zoom;
                final int w = viewWidth << shift;
                final int h = viewHeight << shift;
                final int centerX = tk.x;
                final int centerY = tk.y;
                final int left = centerX - (w >> 1);
                final int top = centerY - (h >> 1);
                PointXY pt = new PointXY();
                pt.x = left - w;
                pt.y = top - h;
                tileInfo[1] = (int) pt.x;
                tileInfo[2] = (int) pt.y;
                // Both corners are converted to latitude and longitude for the query string, while
                // tileInfo keeps the integer rectangle.
                GeoPoint ll1 = CoordConversion.toLL(pt);
                pt.x = left + 2 * w;
                pt.y = top + 2 * h;
                tileInfo[3] = (int) pt.x - tileInfo[1];
                tileInfo[4] = (int) pt.y - tileInfo[2];
                GeoPoint ll2 = CoordConversion.toLL(pt);

                String serverName = Downloader.getServer(7);
                String uuid = Downloader.getUUID();
                String tlLat = ByteUtil.formatCoordinate(ll1.getLat());
                String tlLon = ByteUtil.formatCoordinate(ll1.getLon());
                String brLat = ByteUtil.formatCoordinate(ll2.getLat());
                String brLon = ByteUtil.formatCoordinate(ll2.getLon());
                // The formatted corners plus zoom form the string that Downloader.a combines with
                // the UUID bytes into the packetid parameter.
                String packetId = tlLat + tlLon + brLat + brLon + tk.zoom;
                long lpid = Downloader.a(packetId.getBytes(), Downloader.getUUIDBytes());

                String url = serverName + "/jamsvec?uuid=" + uuid +
                        "&zoom=" + tk.zoom + "&tl_lat=" + tlLat + "&tl_lon=" + tlLon + "&br_lat=" + brLat + "&br_lon=" + brLon + "&packetid=" + lpid + "&gzip&betajams";
                // tileInfo rides on the job and returns as job.i in a, where it sizes the new
                // JamTile.
                return new DownloadJob(REQ_TILE, url, 0, null, this, tileInfo, 5000L);
            }
            default:
                return null;
        }
    }

    /**
     * Picks the layer covering the map center with the same nearest-layer rule as findTile. If
     * none covers it, the informer is cleared only when checkOnly is false.
     */
    public void updateSelection(boolean checkOnly) {
        JamTile t = null;
        try {
            // pick the nearest loaded layer that covers the map center
            int mapX = mapController.d().l();
            int mapY = mapController.d().m();
            int zoom = mapController.d().k();

            if (zoom >= minZoom) {
                t = tiles[zoom];

                if (t == null) {
                    for (int i = zoom - 1; i >= minZoom; i--) {
                        if (tiles[i] != null) {
                            t = tiles[i];
                            break;
                        }
                    }

                    for (int i = zoom + 1; i <= 17; i++) {
                        final JamTile layer = tiles[i];
                        if (layer == null)
                            continue;

                        if (t == null || zoom - t.zoom > layer.zoom - zoom)
                            t = layer;
                        break;
                    }

                }

                // Bounds here are inclusive, unlike the strict test in storeTile.
                if (t != null &&
                        (mapX < t.tileX || mapX > t.tileX + t.tileWidth || mapY < t.tileY || mapY > t.tileY + t.tileHeight))
                    t = null;
            }
        } catch (Throwable th) {
        }

        if (t != null) {
            if (t.informerCount > 0) {
                // The search starts from the first informer, skips null slots, and keeps the
                // smallest distance from the map center; only all-null slots leave the result
                // null.
                selectedInformer = t.informers[0];
                final GeoPoint mapCenter = mapController.d().b().toGeoPoint();
                int bestIndex = -1;
                double bestDistance = Double.MAX_VALUE;
                for (int i = 0; i < t.informerCount; i++) {
                    final JamInformer ji = t.informers[i];
                    if (ji == null)
                        continue;
                    final double dist = CoordConversion.getDistance(mapCenter.getLat(), mapCenter.getLon(),
                            ji.lat, ji.lon);
                    if (dist < bestDistance) {
                        bestDistance = dist;
                        bestIndex = i;
                    }
                }

                if (bestIndex >= 0)
                    selectedInformer = t.informers[bestIndex];
                else
                    selectedInformer = null;
            } else
                selectedInformer = null;
        } else {
            if (!checkOnly)
                selectedInformer = null;
        }

        // The controller receives the result on every call, even when it is unchanged.
        mapController.a(selectedInformer);
        mapController.notifyRepaint();
    }
}
