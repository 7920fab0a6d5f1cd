/*
 * Stand-in for the map SDK (not available here): a layer of markers, each drawn with its bitmap's
 * bottom centre on its point.
 */
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class Overlay {
    private final MapController controller;
    private final List<OverlayItem> items = new ArrayList<OverlayItem>();

    public Overlay(MapController controller) {
        this.controller = controller;
    }

    public void addOverlayItem(OverlayItem item) {
        items.add(item);
        controller.notifyRepaint();
    }

    public void draw(Canvas canvas) {
        for (OverlayItem item : items) {
            ScreenPoint p = controller.getScreenPoint(item.point);
            if (item.bitmap != null)
                canvas.drawBitmap(item.bitmap, p.getX() - item.bitmap.getWidth() / 2f, p.getY() - item.bitmap.getHeight(), null);
        }
    }
}
