/*
 * Stand-in for the map SDK (not available here): a plain map view, a flat background with its
 * overlays' markers drawn at their points; a finger drags the map. No tiles are fetched: a map
 * renderer is not rebuilt.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MapView extends View {
    private static final int BACKGROUND = 0xFFE8E4DA;
    private final MapController controller;
    private float lastX, lastY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        controller = new MapController(this);
    }

    public MapController getMapController() {
        return controller;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE)
            controller.moveBy(event.getX() - lastX, event.getY() - lastY);
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        controller.getOverlayManager().draw(canvas);
    }
}
