package unnamed;

/**
 * A point in zoom-23 map pixels, as the renderer computes it from the screen.
 */
public final class MapPoint {
    public int x;
    public int y;
}
