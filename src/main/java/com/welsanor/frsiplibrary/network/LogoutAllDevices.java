/*
 * Logs the user out on all devices by queuing a LogoutAllDevice request with the username, this
 * install's device id and the package name. When the reply's "success" is true, it clears the
 * token held by the shared NetworkManager and then calls onSuccess. A false flag, an unreadable
 * flag or a transport error becomes onError with a message. Token expiry during the request sends
 * the automatic sign-out broadcast. callback is called without null checks, so it must be
 * non-null.
 */
package com.welsanor.frsiplibrary.network;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.NetworkManager;
import com.android.volley.NetworkResponse;
import unnamed.AppUtils;

public class LogoutAllDevices
{
    public interface LogoutCallback
    {
        void onSuccess();
        void onError(String message);
    }

    public static void logoutAllDevices(final Context context, String username, final LogoutCallback callback)
    {
        final NetworkManager manager = NetworkManager.getInstance(context);
        FrsipRequest.FrsipAction action = FrsipRequest.FrsipAction.LogoutAllDevice;
        HashMap<String, String> params = new HashMap<>();
        params.put("username", username);

        // These are the same uuid and bundleId values that DeviceRegistration sends for this
        // install.
        params.put("uuid", AppUtils.getPackageDeviceId(context));
        String bundleId = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A failed lookup leaves bundleId as the empty string.
            bundleId = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        params.put("bundleId", bundleId);

        manager.addToRequestQueue(new FrsipRequest(manager, action, params, null, new FrsipRequest.FrsipResponseListener(action)
        {
            @Override
            public void onResponse(JSONObject response)
            {
                super.onResponse(response);
                try
                {
                    // getBoolean throws when "success" is missing or not a boolean, and the catch
                    // reports that as an error.
                    if (response.getBoolean("success"))
                    {
                        // The token is cleared only on a confirmed success; a false or unreadable
                        // reply leaves it in place.
                        manager.clearToken();
                        callback.onSuccess();
                    }
                    else
                    {
                        callback.onError("Logout from all devices failed");
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    callback.onError(e.getMessage());
                }
            }
        }, new FrsipRequest.FrsipRequestErrorListener(manager, action, new FrsipRequest.FrsipRequestErrorListener.TokenExpiredListener()
        {
            @Override
            public void onTokenExpired()
            {
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"));
            }
        })
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                super.onErrorResponse(error);
                final NetworkResponse response = error.networkResponse;
                callback.onError(error.getMessage());
            }
        }));
    }
}
