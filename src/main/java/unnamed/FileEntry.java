/*
 * Holds one file's name, path and size, plus a compression flag and a timestamp, which the
 * three-argument constructor sets to false and 0; dirty is the only mutable field and always
 * starts false.
 */
package unnamed;

public final class FileEntry {
    public final String name;
    public final String path;
    public final long size;
    public boolean dirty;
    public final boolean compressed;
    public final long timestamp;

    public FileEntry(String name, String path, long size) {
        this(name, path, size, false, 0L);
    }

    public FileEntry(String name, String path, long size, boolean compressed, long timestamp) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.dirty = false;
        this.compressed = compressed;
        this.timestamp = timestamp;
    }
}
