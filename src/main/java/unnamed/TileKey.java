package unnamed;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * A map position in zoom-23 pixels with the zoom it is seen at.
 */
public final class TileKey {
    public final int x;
    public final int y;
    public final int zoom;

    public TileKey(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public GeoPoint toGeoPoint() {
        PointXY point = new PointXY();
        point.x = x;
        point.y = y;
        return CoordConversion.toLL(point);
    }
}
