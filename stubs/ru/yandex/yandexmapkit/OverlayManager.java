/*
 * Stand-in for the map SDK (not available here): the overlays of one map view, drawn in order.
 */
package ru.yandex.yandexmapkit;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;

public class OverlayManager {
    private final MapController controller;
    private final List<Overlay> overlays = new ArrayList<Overlay>();

    OverlayManager(MapController controller) {
        this.controller = controller;
    }

    public void addOverlay(Overlay overlay) {
        overlays.add(overlay);
        controller.notifyRepaint();
    }

    void draw(Canvas canvas) {
        for (Overlay overlay : overlays)
            overlay.draw(canvas);
    }
}
