/*
 * Stand-in for the map SDK (not available here): spherical Mercator between latitude/longitude and
 * map pixels at zoom 23, where the world is 2^31 pixels wide, and great-circle distance.
 */
package ru.yandex.yandexmapkit.utils;

import unnamed.PointXY;

public final class CoordConversion {
    /** The width of the world at zoom 23, in pixels. */
    public static final double WORLD = 2147483648.0;
    private static final double EARTH_RADIUS = 6378137.0;

    public static PointXY toXY(GeoPoint point, PointXY out) {
        if (out == null)
            out = new PointXY();
        double lat = Math.max(-85.05112878, Math.min(85.05112878, point.getLat()));
        double sin = Math.sin(Math.toRadians(lat));
        out.x = (long) ((point.getLon() + 180.0) / 360.0 * WORLD);
        out.y = (long) ((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * WORLD);
        return out;
    }

    public static GeoPoint toLL(PointXY point) {
        double lon = point.x / WORLD * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * point.y / WORLD))));
        return new GeoPoint(lat, lon);
    }

    /** The distance in metres between two points. */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
