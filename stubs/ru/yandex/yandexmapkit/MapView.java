/*
 * Stand-in for the map SDK (not available here): a plain map view, a flat background with its
 * overlays' markers drawn at their points. No tiles are fetched: a map renderer is not rebuilt.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
    private static final int BACKGROUND = 0xFFE8E4DA;
    private final MapController controller;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        controller = new MapController(this);
    }

    public MapController getMapController() {
        return controller;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        controller.getOverlayManager().draw(canvas);
    }
}
