package unnamed;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;

import javax.net.ssl.HttpsURLConnection;

/**
 * Builds the OkHttp client that Picasso loads avatars with.
 */
public final class HttpClientFactory {

    private HttpClientFactory() {
    }

    /**
     * The client uses the process-wide HTTPS socket factory, so avatars are fetched under the same
     * certificate rules as the app's other HTTPS requests (MessagingApplication installs
     * {@link AppSslSocketFactory} there before calling this).
     */
    public static OkHttpClient create(Context context) {
        OkHttpClient client = new OkHttpClient();
        client.setSslSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
        return client;
    }
}
