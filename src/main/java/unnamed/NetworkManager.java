/*
 * Shared networking state for the app. The constructor sets up one Volley request queue, a
 * 20-entry bitmap cache and a BitmapLoader that issues image requests through this manager.
 * Requests queued through addToRequestQueue are logged and tracked in pendingRequests until the
 * queue's finished listener removes them, and cancelAll cancels queued requests as a whole. Static
 * helpers build the user agent, keep a per-user profile address in default shared preferences and
 * report the network type. The app token lives in the same preferences, and BitmapRequest reads it
 * for its headers.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.List;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.android.volley.toolbox.ImageLoader;
import com.welsanor.frsiplibrary.profile.Profile;

public class NetworkManager {
    public Context context;
    public String appVersion;
    public RequestQueue requestQueue;
    public LruCache<String, Bitmap> imageCache;
    public ImageLoader imageLoader;
    /** Requests added through addToRequestQueue that have not finished yet. */
    public final List<Request<?>> pendingRequests = new ArrayList<>();

    /**
     * Filled on the first getInstance call and reused afterwards.
     */
    public static NetworkManager instance;

    public NetworkManager(Context context) {
        this.context = context;
        // appVersion stays null when the package lookup fails, and construction continues.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        VolleyLog.DEBUG = false;
        requestQueue = Volley.newRequestQueue(this.context.getApplicationContext());
        // Takes the same lock as addToRequestQueue and getPendingRequests, so the list is never
        // changed while it is being added to or copied.
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                synchronized (pendingRequests) {
                    pendingRequests.remove(request);
                }
            }
        });

        // LruCache's default entry size is 1, so this holds at most 20 bitmaps and evicts the
        // least recently used one.
        imageCache = new LruCache<String, Bitmap>(20);
        // Volley's ImageLoader reads and fills this cache by cacheKey; both methods only delegate
        // to imageCache.
        imageLoader = new BitmapLoader(this, requestQueue, new ImageLoader.ImageCache() {

            @Override
            public void putBitmap(String cacheKey, Bitmap bitmap) {
                imageCache.put(cacheKey, bitmap);
            }

            @Override
            public Bitmap getBitmap(String cacheKey) {
                return imageCache.get(cacheKey);
            }
        }, context);

    }

    /**
     * The key is a fixed prefix plus the current user address, so each user keeps a separate
     * value. When nothing is stored, Profile.getAddress is returned.
     */
    public static String getProfileAddress(Context ctx) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        return prefs.getString(
                "com.welsanor.frsiplibrary.network.PREF_PROFILE_ADDRESS:"
                        + Profile.getUserAddress(ctx),
                Profile.getAddress(ctx));
    }

    public static void setProfileAddress(Context ctx, String value) {
        String oldValue = getProfileAddress(ctx);
        // The check is against the effective value, so setting the value already returned,
        // including the Profile.getAddress fallback, writes nothing.
        if (oldValue.equals(value))
            return;

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor e = prefs.edit();
        e.putString(
                "com.welsanor.frsiplibrary.network.PREF_PROFILE_ADDRESS:"
                        + Profile.getUserAddress(ctx), value);
        e.apply();
    }

    public static NetworkManager getInstance(Context ctx) {

        // Only the first caller's context is kept; later calls return the same instance whatever
        // context they pass.
        if (instance == null) {
            instance = new NetworkManager(ctx);
        }

        return instance;
    }

    /**
     * Builds "MANUFACTURER MODEL; Android RELEASE; frSIP-Mobile VERSION; USERNAME". If the package
     * lookup fails, string concatenation appends the text "null" in place of the version.
     */
    public static String getUserAgent(Context ctx) {
        String tempString = "";
        tempString += Build.MANUFACTURER;
        tempString += " ";
        tempString += Build.MODEL;
        tempString += "; Android ";
        tempString += android.os.Build.VERSION.RELEASE;
        tempString += "; frSIP-Mobile ";

        PackageInfo pInfo;
        try {
            pInfo = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            pInfo = null;
        }
        tempString += pInfo != null ? pInfo.versionName : null;
        tempString += "; ";
        tempString += Profile.getUsername(ctx);

        return tempString;
    }

    public void clearToken()
    {
        // An empty token is also getToken's default, so after clearing, reads look the same as if
        // no token had ever been stored.
        setToken("");
    }

    public Context getContext() {
        return context;
    }

    /**
     * Read fresh on each call, so every request header built afterwards picks up a changed token.
     */
    public String getToken() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getString("com.welsanor.messaging.messaging.pref.token", "");
    }

    public void setToken(String token) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com.welsanor.messaging.messaging.pref.token", token);
        // apply updates the in-memory preferences at once, so getToken sees the new value before
        // the disk write finishes.
        editor.apply();
    }

    public <T> void addToRequestQueue(Request<T> req) {
        try {

            // getBody's bytes are decoded with the platform charset and each & becomes a line
            // break, so "a=1&b=2" logs as two lines. If getBody fails, the error is only printed
            // and the request is still queued.
            if (req.getBody() != null) {
                String full = new String(req.getBody());

                Logger2.log(
                        "Params:\n" + full.replace("&", "\n"));

            } else
                Logger2.log("Params: none");
        } catch (AuthFailureError e) {
            e.printStackTrace();
        }

        // Tracked before the queue gets the request, so it is already listed when the finished
        // listener runs.
        synchronized (pendingRequests) {
            pendingRequests.add(req);
        }
        requestQueue.add(req);
    }

    /** A copy of the requests queued through addToRequestQueue that have not finished yet. */
    public List<Request<?>> getPendingRequests() {
        synchronized (pendingRequests) {
            return new ArrayList<>(pendingRequests);
        }
    }


    public void cancelAll() {
        // The filter accepts every request in the queue, including ones not added through
        // addToRequestQueue.
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {

            @Override
            public boolean apply(Request<?> r) {
                return true;

            }
        });
    }

    /**
     * The type of the active network: 0 when there is no connected network, otherwise
     * {@link ConnectivityManager#getActiveNetworkInfo()}'s type plus one (1 mobile, 2 Wi-Fi, ...).
     */
    public static int getNetworkType(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() + 1;
    }
}
