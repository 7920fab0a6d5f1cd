/*
 * Stand-in for the map SDK (not available here): the state of one map view, a centre and a zoom,
 * with spherical Mercator between screen pixels and latitude/longitude. A zoom-z world is
 * 256 * 2^z pixels wide. No tiles are fetched: a map renderer is not rebuilt.
 */
package ru.yandex.yandexmapkit;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapController {
    private final MapView view;
    private final OverlayManager overlayManager;
    private GeoPoint center = new GeoPoint(0, 0);
    private final int zoom = 10;

    MapController(MapView view) {
        this.view = view;
        this.overlayManager = new OverlayManager(this);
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
        center = point;
        notifyRepaint();
    }

    /** Drags the map by dx, dy pixels: the point that was at the centre moves with the finger. */
    void moveBy(float dx, float dy) {
        center = getGeoPoint(new ScreenPoint(getMapViewWidth() / 2f - dx, getMapViewHeight() / 2f - dy));
        notifyRepaint();
    }

    public GeoPoint getGeoPoint(ScreenPoint point) {
        double size = worldSize();
        double x = worldX(center.getLon(), size) + point.getX() - getMapViewWidth() / 2.0;
        double y = worldY(center.getLat(), size) + point.getY() - getMapViewHeight() / 2.0;
        double lon = x / size * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new GeoPoint(lat, lon);
    }

    public ScreenPoint getScreenPoint(GeoPoint point) {
        double size = worldSize();
        double dx = worldX(point.getLon(), size) - worldX(center.getLon(), size);
        double dy = worldY(point.getLat(), size) - worldY(center.getLat(), size);
        return new ScreenPoint((float) (getMapViewWidth() / 2.0 + dx), (float) (getMapViewHeight() / 2.0 + dy));
    }

    public void notifyRepaint() {
        view.postInvalidate();
    }

    private double worldSize() {
        return 256.0 * Math.pow(2, zoom);
    }

    private static double worldX(double lon, double size) {
        return (lon + 180.0) / 360.0 * size;
    }

    private static double worldY(double lat, double size) {
        double r = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * size;
    }
}
