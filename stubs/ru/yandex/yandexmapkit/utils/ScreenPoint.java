/*
 * Stand-in for the map SDK (not available here): a point on the map view, in pixels.
 */
package ru.yandex.yandexmapkit.utils;

public class ScreenPoint {
    private final float x;
    private final float y;

    public ScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
