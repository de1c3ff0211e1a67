/*
 * Logs this device out in one of two ways, chosen by the server version saved at the last login.
 * For version 5.3 or later, unregisterDevice sends a single LogoutDevice request. For older
 * servers it sends DeviceUnRegister and, on success, expires the app token through AppTokenExpiry
 * by way of logoutDevice. Both requests send the token captured when unregisterDevice starts, and
 * each path ends in one LogoutListener call, so the callback must be non-null.
 */
package com.welsanor.frsiplibrary.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.Logger2;
import unnamed.NetworkManager;
import com.android.volley.NetworkResponse;

public class LogoutDeviceHelper {
    public interface LogoutListener {
        void onSuccess();

        void onError(String message);
    }

    /**
     * Delegates to expireAppTokenAndNotify, so a device logout here consists only of expiring the
     * given app token.
     */
    public static void logoutDevice(Context context, String appToken, FrsipRequest.FrsipRequestErrorListener.TokenExpiredListener tokenExpiredListener, LogoutListener callback) {
        expireAppTokenAndNotify(context, appToken, tokenExpiredListener, callback);
    }

    public static void expireAppTokenAndNotify(final Context context, String appToken, FrsipRequest.FrsipRequestErrorListener.TokenExpiredListener tokenExpiredListener, final LogoutListener callback) {
        // Adapts AppTokenExpiry's callback to LogoutListener, forwarding the error message
        // unchanged.
        AppTokenExpiry.expireAppToken(context, appToken, tokenExpiredListener, new AppTokenExpiry.ExpiryCallback() {
            @Override
            public void onError(String message) {
                callback.onError(message);
            }

            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
        });
    }

    /**
     * This is intended for unregistering a device during logout.
     *
     * @param username               the username to unregister.
     * @param tokenExpiredListener   listener to handle token expiry events.
     * @param callback               callback to handle success or error.
     */
    public static void unregisterDevice(final Context context, String username, FrsipRequest.FrsipRequestErrorListener.TokenExpiredListener tokenExpiredListener, final LogoutListener callback) {
        final NetworkManager manager = NetworkManager.getInstance(context);
        // The token is captured once, so the header and the follow-up expiry use the same token
        // even if the manager's token changes while the request is pending.
        final String token = manager.getToken();
        HashMap<String, String> data = new HashMap<>();
        data.put("username", username);

        data.put("uuid", AppUtils.getPackageDeviceId(context));
        // An empty bundleId is sent if the package lookup fails.
        String bundleId = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            bundleId = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        data.put("bundleId", bundleId);

        // The version saved at the last login decides the protocol: LogoutDevice when it is at
        // least "5.3" according to AppUtils.isVersionAtLeast, and DeviceUnRegister otherwise.
        boolean afterVersion5_3 = AppUtils.isVersionAtLeast(AppUtils.getLastLoginServerVersion(context), "5.3");
        FrsipRequest.FrsipAction action = afterVersion5_3 ? FrsipRequest.FrsipAction.LogoutDevice : FrsipRequest.FrsipAction.DeviceUnRegister;

        manager.addToRequestQueue(new FrsipRequest(manager, action, data, null, new FrsipRequest.FrsipResponseListener(action) {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                // Older servers need a second request: a true "success" chains into logoutDevice
                // with the captured token, so onSuccess comes only after the token expiry also
                // succeeds.
                if (!afterVersion5_3) {
                    try {
                        if (response.getBoolean("success")) {
                            logoutDevice(context, token, tokenExpiredListener, callback);
                        } else {
                            callback.onError("Device unregister failed");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError(e.getMessage());
                    }
                } else {
                    Logger2.log("logout success");
                    // On newer servers the reply is not inspected, and any JSON response counts as
                    // a completed logout.
                    callback.onSuccess();
                }
            }
        }, new FrsipRequest.FrsipRequestErrorListener(manager, action, tokenExpiredListener) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                final NetworkResponse response = error.networkResponse;
                callback.onError(error.getMessage());
            }
        }) {
            // This override replaces the headers rather than adding to super's, so the captured
            // token goes out as X-frSIP-App-Token alongside the content type and user agent, and
            // its value is not logged.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                Logger2.log("Header: Content-Type = application/x-www-form-urlencoded");
                headers.put("User-Agent", NetworkManager.getUserAgent(context));
                Logger2.log("User-Agent: " + NetworkManager.getUserAgent(context));
                headers.put("X-frSIP-App-Token", token);
                Logger2.log("Header: X-frSIP-Mobile = <hidden>");
                return headers;
            }
        });
    }
}
