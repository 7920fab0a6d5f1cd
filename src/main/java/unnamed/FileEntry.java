package unnamed;

/**
 * A file of the disk cache: its folder and name.
 */
public final class FileEntry {
    public final String dir;
    public final String name;

    public FileEntry(String dir, String name) {
        this.dir = dir;
        this.name = name;
    }
}
