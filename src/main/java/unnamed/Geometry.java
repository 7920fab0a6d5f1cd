package unnamed;

public final class Geometry {

    /** Whether tile tx, ty exists at the zoom, where the world is 2^(zoom+1) tiles wide. */
    public static boolean isInRange(int tx, int ty, int zoom) {
        long tiles = 2L << zoom;
        return tx >= 0 && ty >= 0 && tx < tiles && ty < tiles;
    }

    /** A line width in whole pixels. */
    public static int tileSpan(float width) {
        return (int) Math.ceil(width);
    }
}
