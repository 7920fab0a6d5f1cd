/*
 * Stand-in for the map SDK (not available here): a marker bitmap at a point.
 */
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Bitmap;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class OverlayItem {
    final GeoPoint point;
    final Bitmap bitmap;

    public OverlayItem(GeoPoint point, Bitmap bitmap) {
        this.point = point;
        this.bitmap = bitmap;
    }
}
