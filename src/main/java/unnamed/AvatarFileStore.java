package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.squareup.picasso.Cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The avatar cache that MessagingApplication gives Picasso: each avatar is kept as a PNG file named
 * after its key, so avatars survive restarts (AvatarLoader loads offline when the file exists).
 * The key of an avatar URL leaves out the md5 parameter, which only tells the server which copy
 * we already hold.
 */
public class AvatarFileStore implements Cache {

    private final File avatarDir;

    public AvatarFileStore(Context context) {
        avatarDir = getAvatarDir(context);
    }

    /**
     * The folder of the avatar files.
     */
    public static File getAvatarDir(Context context) {
        File dir = new File(context.getFilesDir(), "avatars");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The folder of the HTTP cache of the avatar downloads.
     */
    public static File getCacheDirectory(Context context) {
        File dir = new File(context.getCacheDir(), "picasso-cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The key of an avatar URL: the MD5 (hex) of the URL without its md5 parameter.
     */
    public static String getAvatarKey(Context context, String url) {
        return keyOf(url);
    }

    private static String keyOf(String url) {
        Uri uri = Uri.parse(url);
        String stripped = url;
        if (uri.isHierarchical() && uri.getQueryParameter("md5") != null) {
            Uri.Builder builder = uri.buildUpon().clearQuery();
            for (String name : uri.getQueryParameterNames()) {
                if (!name.equals("md5")) {
                    for (String value : uri.getQueryParameters(name)) {
                        builder.appendQueryParameter(name, value);
                    }
                }
            }
            stripped = builder.build().toString();
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(stripped.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Picasso's cache keys are the URL followed by a newline and the request options.
     */
    private File fileFor(String cacheKey) {
        int end = cacheKey.indexOf('\n');
        String url = end >= 0 ? cacheKey.substring(0, end) : cacheKey;
        return new File(avatarDir, String.format("%s.png", keyOf(url)));
    }

    @Override
    public Bitmap get(String key) {
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    @Override
    public void set(String key, Bitmap bitmap) {
        File file = fileFor(key);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger2.error(e, "could not store avatar %s", file.getName());
        }
    }

    @Override
    public int size() {
        long total = 0;
        File[] files = avatarDir.listFiles();
        if (files != null) {
            for (File file : files) {
                total += file.length();
            }
        }
        return (int) Math.min(total, Integer.MAX_VALUE);
    }

    @Override
    public int maxSize() {
        return Integer.MAX_VALUE;
    }

    @Override
    public void clear() {
        File[] files = avatarDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Drops the avatar of one URL (Picasso.invalidate).
     */
    @Override
    public void clearKeyUri(String keyPrefix) {
        fileFor(keyPrefix).delete();
    }
}
