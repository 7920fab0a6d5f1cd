package unnamed;

import android.graphics.PointF;

import ru.yandex.yandexmapkit.MapController;

/**
 * Between the flat map and the screen: a rotation by the map's angle about the view's centre. The
 * map has no tilt, so getTilt() is 0 and every point is above the horizon.
 */
public final class MapProjection {
    private final MapController controller;

    public MapProjection(MapController controller) {
        this.controller = controller;
    }

    public boolean isRotated() {
        return controller.d().j() != 0;
    }

    public float getPivotX() {
        return controller.getMapViewWidth() / 2f;
    }

    public float getPivotY() {
        return controller.getMapViewHeight() / 2f;
    }

    /** x, y turned back by the map's angle about px, py. */
    public PointF rotatePoint(float x, float y, float px, float py) {
        return rotate(x, y, px, py, -controller.d().j());
    }

    private static PointF rotate(float x, float y, float px, float py, float degrees) {
        double angle = Math.toRadians(degrees);
        float dx = x - px;
        float dy = y - py;
        return new PointF((float) (px + dx * Math.cos(angle) - dy * Math.sin(angle)),
                (float) (py + dx * Math.sin(angle) + dy * Math.cos(angle)));
    }

    /** The tilt: none. */
    public float getTilt() {
        return 0;
    }

    /** A screen point on the tilted plane; without tilt, the point itself. */
    public PointF projectToPlane(float x, float y) {
        return new PointF(x, y);
    }

    /** A map point, relative to the view, on the screen. */
    public PointF mapToScreen(int x, int y) {
        return rotate(x, y, getPivotX(), getPivotY(), controller.d().j());
    }
}
