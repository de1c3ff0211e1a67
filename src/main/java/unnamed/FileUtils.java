package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.format.Formatter;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Files of the messaging side: the folders attachments live in, and the file chores around them.
 * <p>
 * Media lives in the app's own external files folder, laid out like the old shared folder
 * /sdcard/&lt;app id&gt; it replaces (see FileMigration): Media/Images, Media/Videos,
 * Media/Voice Clip, and other files by direction in Media/Files/Sent and Media/Files/Received.
 * Files taken from other apps are copied into the attachment cache folder first; the upload
 * empties it once they are sent.
 */
public final class FileUtils {

    /** File type codes of {@link #getFileType}: audio, video, text, PDF, anything else. */
    public static final int TYPE_AUDIO = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_PDF = 3;
    public static final int TYPE_OTHER = -1;

    private static Context appContext;
    private static String appId;

    private FileUtils() {
    }

    /** Called once by the application before any folder is asked for. */
    public static void init(Context context, String id) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        appId = id;
    }

    /** The old shared media root, /sdcard/&lt;app id&gt;. */
    public static String getRootDirectory() {
        return Environment.getExternalStorageDirectory() + "/" + appId;
    }

    public static File getImageDirectory() {
        return directory(getMediaDirectory(), "Images");
    }

    public static File getVideoDirectory() {
        return directory(getMediaDirectory(), "Videos");
    }

    /** Voice clips and other audio. */
    public static File getAudioDirectory() {
        return directory(getMediaDirectory(), "Voice Clip");
    }

    /** Other files this user sent. */
    public static File getOutgoingDirectory() {
        return directory(getMediaDirectory(), "Files/Sent");
    }

    /** Other files this user received. */
    public static File getIncomingDirectory() {
        return directory(getMediaDirectory(), "Files/Received");
    }

    /** Copies of picked files waiting to be uploaded. */
    public static File getCacheDirectory() {
        return directory(getCacheRoot(), "Attachments");
    }

    /** The folder a picked or taken avatar picture is written to. */
    public static File getTempFile() {
        return directory(getCacheRoot(), "Temp");
    }

    private static File getMediaDirectory() {
        File base = appContext.getExternalFilesDir(null);
        return new File(base != null ? base : appContext.getFilesDir(), "Media");
    }

    private static File getCacheRoot() {
        File base = appContext.getExternalCacheDir();
        return base != null ? base : appContext.getCacheDir();
    }

    private static File directory(File parent, String name) {
        File dir = new File(parent, name);
        dir.mkdirs();
        return dir;
    }

    /**
     * A local path for a picked uri: a file uri as it is, content is copied into the cache folder
     * under its display name. Null when there is no uri or the copy fails.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        String name = null;
        Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        // Only the last part of the name, so the copy stays inside the cache folder.
        File copy = new File(getCacheDirectory(), new File(name).getName());
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            copyStream(in, out);
        } catch (IOException e) {
            Logger2.error(e, "Could not copy %s", uri);
            return null;
        }
        return copy.getPath();
    }

    /** Copies source to target, replacing it. False when the copy failed. */
    public static boolean copy(File source, File target) {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            copyStream(in, out);
            return true;
        } catch (IOException e) {
            Logger2.error(e, "Could not copy %s to %s", source, target);
            return false;
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }

    /** The MIME type for the file's name, or null for an unknown extension. */
    public static String getMimeType(File file) {
        return URLConnection.guessContentTypeFromName(file.getName().toLowerCase(Locale.ROOT));
    }

    /** One of the TYPE_ codes for a file name, by its MIME type. */
    public static int getFileType(String fileName) {
        String mimeType = fileName != null ? getMimeType(new File(fileName)) : null;
        if (mimeType == null) {
            return TYPE_OTHER;
        }
        if (mimeType.startsWith("audio/")) {
            return TYPE_AUDIO;
        }
        if (mimeType.startsWith("video/")) {
            return TYPE_VIDEO;
        }
        if (mimeType.startsWith("text/")) {
            return TYPE_TEXT;
        }
        if (mimeType.equals("application/pdf")) {
            return TYPE_PDF;
        }
        return TYPE_OTHER;
    }

    /** The length of an audio file as mm:ss, or an empty string when it cannot be read. */
    public static String getAudioDuration(Context context, File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.fromFile(file));
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration == null) {
                return "";
            }
            long millis = Long.parseLong(duration);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(minutes);
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        } catch (RuntimeException e) {
            Logger2.error(e, "Could not read the duration of %s", file);
            return "";
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // Nothing is left to free.
            }
        }
    }

    /** Lets the media scanner index the file, so galleries and players see it. */
    public static void scanFile(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * Copies a file into the shared storage the user sees: pictures, movies, or else downloads,
     * each in a folder named after the app. True when it was written.
     */
    public static boolean saveToGallery(Context context, File file, String mimeType, String displayName,
                                        boolean isImage, boolean isVideo) throws IOException {
        String folder = isImage ? Environment.DIRECTORY_PICTURES
                : isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_DOWNLOADS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri collection = isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/" + appId);
            ContentResolver resolver = context.getContentResolver();
            Uri item = resolver.insert(collection, values);
            if (item == null) {
                return false;
            }
            try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(item)) {
                copyStream(in, out);
            }
            return true;
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(folder), appId);
        dir.mkdirs();
        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(new File(dir, displayName))) {
            copyStream(in, out);
        }
        return true;
    }

    /** Packs the files into one zip at zipPath, each under its own name. */
    public static void zipFiles(String[] paths, String zipPath) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (String path : paths) {
                File file = new File(path);
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    copyStream(in, zip);
                }
                zip.closeEntry();
            }
        }
    }

    /** A size in bytes as the user reads it, e.g. "1.2 MB". */
    public static String getFileSize(long bytes) {
        return Formatter.formatFileSize(appContext, bytes);
    }

    /** File bytes as Base64 text, the form stored avatars are kept in. */
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
}
