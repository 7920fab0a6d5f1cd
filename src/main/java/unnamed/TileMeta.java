package unnamed;

/**
 * The time stamp of a jam response.
 */
public final class TileMeta {
    public final long timestamp;

    public TileMeta(long timestamp) {
        this.timestamp = timestamp;
    }
}
