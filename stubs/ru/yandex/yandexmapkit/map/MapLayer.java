/*
 * Stand-in for the map SDK (not available here): a layer of map tiles, named by its id.
 */
package ru.yandex.yandexmapkit.map;

public class MapLayer {
    public final int layerId;

    public MapLayer(int layerId) {
        this.layerId = layerId;
    }
}
