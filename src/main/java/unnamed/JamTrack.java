package unnamed;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * One traffic track: its style, average speed and street category, and its points in zoom-23
 * pixels as x, y pairs in coords, with their bounding box.
 */
public final class JamTrack {
    public final int mode;
    public final float speed;
    public final int lanes;
    public int[] coords;
    public int coordCount;
    public int minX = Integer.MAX_VALUE;
    public int minY = Integer.MAX_VALUE;
    public int maxX = Integer.MIN_VALUE;
    public int maxY = Integer.MIN_VALUE;
    /** Scratch for the conversion while the track is parsed; cleared afterwards. */
    public PointXY points = new PointXY();

    public JamTrack(int styleId, float avgSpeed, int streetCategory, int capacity) {
        mode = styleId;
        speed = avgSpeed;
        lanes = streetCategory;
        coords = new int[Math.max(2, capacity * 2)];
    }

    /** Adds a copy of the point, converted to zoom-23 pixels. */
    public void addPoint(GeoPoint point) {
        PointXY xy = CoordConversion.toXY(point, points);
        if (coordCount + 2 > coords.length) {
            int[] grown = new int[coords.length << 1];
            System.arraycopy(coords, 0, grown, 0, coordCount);
            coords = grown;
        }
        int x = (int) xy.x;
        int y = (int) xy.y;
        coords[coordCount++] = x;
        coords[coordCount++] = y;
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
    }
}
