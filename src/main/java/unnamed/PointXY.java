package unnamed;

/**
 * A point in zoom-23 map pixels.
 */
public final class PointXY {
    public long x;
    public long y;
}
