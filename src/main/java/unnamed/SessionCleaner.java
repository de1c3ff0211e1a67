package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Sign-out: removes what the signed-out account left in the app's caches (its avatars and the
 * HTTP cache of the avatar downloads), so the next account starts with none of it.
 */
public final class SessionCleaner {

    private SessionCleaner() {
    }

    public static void clearCaches(Context context) {
        new AvatarFileStore(context).clear();
        deleteContents(AvatarFileStore.getCacheDirectory(context));
        Logger2.debug("Session caches cleared");
    }

    private static void deleteContents(File dir) {
        File[] files = dir != null ? dir.listFiles() : null;
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }
}
