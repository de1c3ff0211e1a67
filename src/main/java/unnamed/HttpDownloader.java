/*
 * Reads an HTTP connection's whole response body into a byte array and reports whether the device
 * has a connected active network. The read throws IOException, and a wrapper rethrows any failure
 * unchanged without declaring it. The task also reports itself as not retryable.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class HttpDownloader extends BaseTask {
    public HttpDownloader(TaskContext taskContext) {
        super(taskContext);
    }

    @Override
    public final boolean isRetryable() {
        return false;
    }

    /**
     * Copies the body in 1024-byte chunks until read signals end of stream, so an empty body gives
     * a zero-length array. The stream is closed even when reading fails.
     */
    public static byte[] readResponseBytes(HttpURLConnection connection
    ) throws IOException {
        byte[] bytes = null;
        InputStream inputStream = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            inputStream = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int size = 0;
            while ((size = inputStream.read(buffer)) > 0) {
                out.write(buffer, 0, size);
            }
            bytes = out.toByteArray();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return bytes;
    }

    public static byte[] readResponseBytesUnchecked(HttpDownloader downloader, HttpURLConnection connection) {
        try {
            return readResponseBytes(connection);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final boolean isNetworkAvailable() {
        checkInitialized();
        ConnectivityManager connect = (ConnectivityManager) getContext().getSystemService
                (Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        try {
            if (connect != null)
                networkInfo = connect.getActiveNetworkInfo();
        } catch (SecurityException e) {
            // Without the network state permission the network is treated as unavailable.
        }

        // A missing connectivity service, a denied permission or no active network all leave
        // networkInfo null and give false.
        return networkInfo != null ? networkInfo.isConnected() : false;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so the cast is never checked and the throwable propagates as is.
        throw (T) thrown;
    }
}
