/*
 * Stand-in for the map SDK (not available here): the place a reverse geocode found.
 */
package ru.yandex.yandexmapkit.map;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import unnamed.PointXY;

public class GeoCode {
    private String kind;
    private String title;
    private String subtitle;
    private int zoom;
    private GeoPoint point;
    private PointXY xy;

    public void a(String kind) {
        this.kind = kind;
    }

    public void a(int zoom) {
        this.zoom = zoom;
    }

    public void a(GeoPoint point) {
        this.point = point;
    }

    public void a(PointXY xy) {
        this.xy = xy;
    }

    public void b(String title) {
        this.title = title;
    }

    public void c(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getKind() {
        return kind;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getZoom() {
        return zoom;
    }

    public GeoPoint getGeoPoint() {
        return point;
    }

    public PointXY getXY() {
        return xy;
    }
}
