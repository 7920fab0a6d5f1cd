package unnamed;

/**
 * A traffic level mark at a point: its value and colour.
 */
public final class JamInformer {
    public final double lat;
    public final double lon;
    public final int value;
    public final String color;

    public JamInformer(double lat, double lon, int value, String color) {
        this.lat = lat;
        this.lon = lon;
        this.value = value;
        this.color = color;
    }
}
