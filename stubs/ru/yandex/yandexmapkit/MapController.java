/*
 * Stand-in for the map SDK (not available here): the state of one map view, a centre in zoom-23
 * map pixels and a zoom, with spherical Mercator (CoordConversion) between screen pixels and
 * latitude/longitude, the layers, the projection, the traffic layer and the downloads. No tiles
 * are fetched: a map renderer is not rebuilt.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;
import unnamed.JamInformer;
import unnamed.JamTileManager;
import unnamed.MapProjection;
import unnamed.PointXY;
import unnamed.TileKey;

public class MapController {
    /** How long a zoom step moves the map. */
    private static final long ZOOM_MS = 200;

    /** Where the map is: its centre in zoom-23 pixels, its zoom, and whether it moves. */
    public class Map {
        int centerX = (int) (CoordConversion.WORLD / 2);
        int centerY = (int) (CoordConversion.WORLD / 2);
        int zoom = 10;
        boolean moving;
        float zoomDelta;

        public TileKey b() {
            return new TileKey(centerX, centerY, zoom);
        }

        /** Moving (a drag or a zoom under way). */
        public boolean e() {
            return moving;
        }

        /** How far the shown scale is from the zoom's, in zoom steps. */
        public float f() {
            return zoomDelta;
        }

        /** The tiles of the new zoom are all there. */
        public void g() {
            zoomDelta = 0;
        }

        /** The fade from the old zoom's tiles is over. */
        public void h() {
            zoomDelta = 0;
        }

        /** Animating: never, a zoom step only moves the map. */
        public boolean i() {
            return false;
        }

        /** The rotation angle: the map is not rotated. */
        public float j() {
            return 0;
        }

        public int k() {
            return zoom;
        }

        public int l() {
            return centerX;
        }

        public int m() {
            return centerY;
        }
    }

    /** The layers, base map first. */
    public final List<MapLayer> d = new ArrayList<MapLayer>();
    private final MapView view;
    private final OverlayManager overlayManager;
    private final Map map = new Map();
    private final MapProjection projection;
    private final Downloader downloader = new Downloader();
    private JamTileManager jams;
    private JamInformer informer;

    MapController(MapView view) {
        this.view = view;
        this.overlayManager = new OverlayManager(this);
        this.projection = new MapProjection(this);
        d.add(new MapLayer(1));
    }

    public Map d() {
        return map;
    }

    public MapProjection e() {
        return projection;
    }

    /** The traffic layer. */
    public synchronized JamTileManager f() {
        if (jams == null)
            jams = new JamTileManager(this);
        return jams;
    }

    /** The screen-to-map conversion: this controller's a(x, y, out). */
    public MapController g() {
        return this;
    }

    /** The screen point x, y in zoom-23 map pixels. */
    public void a(float x, float y, PointXY out) {
        int shift = 23 - map.zoom;
        out.x = map.centerX + (long) ((x - getMapViewWidth() / 2f) * (1L << shift));
        out.y = map.centerY + (long) ((y - getMapViewHeight() / 2f) * (1L << shift));
    }

    /** The current layer. */
    public MapLayer m() {
        return d.get(0);
    }

    /** The traffic informer nearest the centre, or null. */
    public void a(JamInformer informer) {
        this.informer = informer;
    }

    public JamInformer getJamInformer() {
        return informer;
    }

    public Downloader getDownloader() {
        return downloader;
    }

    public Context getContext() {
        return view.getContext();
    }

    public int getMapViewWidth() {
        return view.getWidth();
    }

    public int getMapViewHeight() {
        return view.getHeight();
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    /**
     * Centres the map on the point (at once: there is no animation to run).
     */
    public void setPositionAnimationTo(GeoPoint point) {
        PointXY xy = CoordConversion.toXY(point, null);
        map.centerX = (int) Math.min(xy.x, Integer.MAX_VALUE);
        map.centerY = (int) Math.min(xy.y, Integer.MAX_VALUE);
        notifyRepaint();
    }

    /**
     * Zooms to the zoom: the map moves for ZOOM_MS, shown at the old scale (f() steps away), then
     * stops at the new one.
     */
    public void setZoomCurrent(int zoom) {
        map.zoomDelta = zoom - map.zoom;
        map.zoom = zoom;
        map.moving = true;
        notifyRepaint();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                map.moving = false;
                notifyRepaint();
            }
        }, ZOOM_MS);
    }

    /** Drags the map by dx, dy pixels: the point that was at the centre moves with the finger. */
    void moveBy(float dx, float dy) {
        PointXY xy = new PointXY();
        a(getMapViewWidth() / 2f - dx, getMapViewHeight() / 2f - dy, xy);
        map.centerX = (int) xy.x;
        map.centerY = (int) xy.y;
        notifyRepaint();
    }

    public GeoPoint getGeoPoint(ScreenPoint point) {
        PointXY xy = new PointXY();
        a(point.getX(), point.getY(), xy);
        return CoordConversion.toLL(xy);
    }

    public ScreenPoint getScreenPoint(GeoPoint point) {
        PointXY xy = CoordConversion.toXY(point, null);
        double scale = Math.pow(2, 23 - map.zoom);
        return new ScreenPoint((float) (getMapViewWidth() / 2.0 + (xy.x - map.centerX) / scale),
                (float) (getMapViewHeight() / 2.0 + (xy.y - map.centerY) / scale));
    }

    public void notifyRepaint() {
        view.postInvalidate();
    }
}
