package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The working copies of the pictures shown in the image preview, keyed by the picked or taken
 * file's path. A picture is rotated or cropped in its copy (in the attachment cache folder), never
 * in the file the user picked, and the copy is what gets sent.
 */
public final class ImageFileManager {

    private static final ImageFileManager INSTANCE = new ImageFileManager();

    private final Map<String, File> copies = new HashMap<>();

    private ImageFileManager() {
    }

    public static ImageFileManager getInstance() {
        return INSTANCE;
    }

    /**
     * The working copy of the picture at path, made on the first call. Null when there is no such
     * picture; the picture itself when it could not be copied.
     */
    public synchronized File getFile(String path) {
        File copy = findFile(path);
        if (copy != null) {
            return copy;
        }
        if (path == null) {
            return null;
        }
        File original = new File(path);
        if (!original.isFile()) {
            return null;
        }
        // One folder per original path keeps the file's own name (it is the name the attachment is
        // sent under) while two pictures of the same name in different folders stay apart.
        File folder = new File(FileUtils.getCacheDirectory(),
                "Edited" + File.separator + Integer.toHexString(original.getAbsolutePath().hashCode()));
        folder.mkdirs();
        copy = new File(folder, original.getName());
        if (!FileUtils.copy(original, copy)) {
            return original;
        }
        copies.put(path, copy);
        return copy;
    }

    /** The working copy of the picture at path, or null when none was made yet. */
    public synchronized File findFile(String path) {
        File copy = copies.get(path);
        return copy != null && copy.isFile() ? copy : null;
    }
}
