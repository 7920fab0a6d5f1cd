/*
 * Stand-in for the map SDK (not available here): told the result of a reverse geocode, or null.
 */
package ru.yandex.yandexmapkit.map;

public interface GeoCodeListener {
    void onFinishGeoCode(GeoCode code);
}
