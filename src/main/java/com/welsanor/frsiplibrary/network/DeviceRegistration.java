/*
 * Registers this device with the server, tracking a registration status in the default
 * SharedPreferences and broadcasting each change locally. registerDeviceInternal cancels any
 * pending retry, skips the request when the status is already 1 unless forced, sets the status to
 * 2, and sends the model, version, ids and device name. Success sets the status to 1. Failure sets
 * it to 0 and, when retry is set, schedules another attempt 30 seconds later through
 * scheduleRetry. The static voipId and registrationId keep the last non-empty ids for later calls,
 * and the static handler and runnable hold the pending retry that clearRegistration cancels.
 */
package com.welsanor.frsiplibrary.network;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

import unnamed.AppUtils;
import androidx.core.content.ContextCompat;
import unnamed.Logger2;
import unnamed.NetworkManager;
import com.android.volley.NetworkResponse;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class DeviceRegistration {

    public interface RegistrationCallback {
        void onSuccess();
        void onError(String message);
    }

    /**
     * Only the most recently scheduled runnable is tracked, because scheduleRetry overwrites it on
     * each call.
     */
    public static Handler retryHandler = null;
    public static Runnable retryRunnable = null;

    /**
     * The attempt is scheduled rather than run, so it happens 30 seconds from now.
     */
    public static void retryRegisterDevice(final Context context, final String username, final String voipId, final String registrationId, final RegistrationCallback callback) {
        scheduleRetry(context, username, voipId, registrationId, callback);
    }

    public static void clearRegistration(Context context) {
        // retryHandler is non-null whenever retryRunnable is, because scheduleRetry creates the
        // handler before it assigns the runnable.
        if (retryRunnable != null)
            retryHandler.removeCallbacks(retryRunnable);
        Logger2.log("clearRegistration Connection setStatus");
        // Status 0 is saved and broadcast, so a later registerDevice call sends a new request
        // instead of returning early.
        setRegistrationStatus(context, 0);
    }

    /**
     * This entry point is never forced, so it returns early when the stored status is 1.
     */
    public static void registerDevice(final Context context, final String username, String voipId, String newRegistrationId, final boolean retry, final RegistrationCallback callback) {
        registerDeviceInternal(context, username, voipId, newRegistrationId, retry, false, callback);
    }

    /**
     * voipId and newRegistrationId must be non-null, since equals is called on them; an empty
     * string means keep the stored value.
     */
    public static void registerDeviceInternal(final Context context, final String username, String voipId, String newRegistrationId, final boolean retry, final boolean forceRegistration, final RegistrationCallback callback) {
        // Cancelling first means a direct call replaces a queued retry instead of running
        // alongside it.
        if (retryHandler != null && retryRunnable != null)
            retryHandler.removeCallbacks(retryRunnable);
        // With status 1 and no forceRegistration, the method returns without sending a request and
        // without invoking the callback.
        if (getRegistrationStatus(context) == 1 && !forceRegistration) {
            return;
        }
        // Status 2 is saved and broadcast while the request is in flight; a leftover 2 does not
        // block a new attempt, because only 1 does.
        setRegistrationStatus(context, 2);
        NetworkManager manager = NetworkManager.getInstance(context);
        HashMap<String, String> data = new HashMap<>();
        data.put("username", username);
        data.put("device", "Android");

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The manufacturer is prefixed unless the model already starts with it; for example
        // "Maker" and "M1" give "Maker M1", while a model of "Maker M1" stays as it is.
        if (!model.startsWith(manufacturer))
            model = manufacturer + " " + model;

        try {
            // URLEncoder turns spaces into plus signs, so "Maker M1" is sent as "Maker+M1"; UTF-8
            // is a standard charset, so the unencoded fallback does not run in practice.
            data.put("model", URLEncoder.encode(model, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            data.put("model", model);
        }
        String versionName = "";
        String bundleId = "";
        try {
            // If the package lookup fails, version and bundleId are sent as empty strings.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            bundleId = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        data.put("version", versionName);

        data.put("uuid", AppUtils.getPackageDeviceId(context));

        // An empty id keeps the value stored by an earlier call, so a call that passes empty
        // strings resends the previous ids.
        if (!newRegistrationId.equals(""))
            DeviceRegistration.registrationId = newRegistrationId;

        if (!voipId.equals(""))
            DeviceRegistration.voipId = voipId;

        // This is the static field, because the parameter in this method is named
        // newRegistrationId.
        data.put("registrationId", registrationId);
        data.put("voipId", DeviceRegistration.voipId);
        data.put("bundleId", bundleId);
        data.put("osVersion", "" + Build.VERSION.RELEASE);

        // device name
        String deviceName = null;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter name is used only when a Bluetooth adapter exists and BLUETOOTH_CONNECT is
        // granted; otherwise, or when getName returns null, deviceName falls back to the
        // URL-encoded model string.
        if (bluetoothAdapter != null && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            deviceName = bluetoothAdapter.getName();
        }
        if (deviceName == null) {
            deviceName = data.get("model");
        }
        data.put("deviceName", deviceName);
        Logger2.log(data.toString());

        FrsipRequest.FrsipRequestErrorListener.TokenExpiredListener tokenExpiredListener = new FrsipRequest.FrsipRequestErrorListener.TokenExpiredListener() {
            @Override
            public void onTokenExpired() {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"));
            }
        };

        FrsipRequest.FrsipAction action = FrsipRequest.FrsipAction.DeviceRegister;
        manager.addToRequestQueue(new FrsipRequest(manager, action, data, null, new FrsipRequest.FrsipResponseListener(action) {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);

                // Status 1 makes later non-forced calls return early until clearRegistration or a
                // failure resets it.
                setRegistrationStatus(context, 1);
                if (callback != null)
                    callback.onSuccess();
            }
        }, new FrsipRequest.FrsipRequestErrorListener(manager, action, tokenExpiredListener) {

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                Logger2.log("clearRegistration Connection setStatus onErrorResponse");
                // A failure resets the status to 0 before the callback runs, so the next call is
                // not skipped.
                setRegistrationStatus(context, 0);
                final NetworkResponse response = error.networkResponse;
                if (callback != null) {
                    callback.onError(error.getMessage());
                }
                if (retry) {
                    // The stored static ids are passed on. Since retry stays true, each failed
                    // attempt schedules the next one, so attempts repeat every 30 seconds until
                    // one succeeds or clearRegistration cancels the pending one. The callback
                    // receives onError for each failure.
                    retryRegisterDevice(context, username, DeviceRegistration.voipId, DeviceRegistration.registrationId, callback);
                }
            }
        }));
    }


    public static int getRegistrationStatus(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no status has been saved yet.
        return settings.getInt("com.welsanor.frsiplibrary.network.RegisterDevice.is.registered", 0);
    }

    /**
     * These hold the last non-empty ids given to registerDeviceInternal; they start empty and live
     * only in memory, since they are static fields.
     */
    public static String voipId = "", registrationId = "";

    public static void scheduleRetry(final Context context, final String username, final String voipId, final String registrationId, final RegistrationCallback callback) {
        // new Handler() binds to the Looper of the thread that schedules the first retry, and that
        // handler is reused afterwards.
        if (retryHandler == null)
            retryHandler = new Handler();

        retryRunnable = new Runnable() {
            @Override
            public void run() {
                registerDevice(context, username, voipId, registrationId, true, callback);
            }
        };
        // The delay is 30000 milliseconds, which is 30 seconds.
        retryHandler.postDelayed(retryRunnable, 30000);
    }

    /**
     * This is a non-silent save, so each status change here also goes out as a local broadcast.
     */
    public static void setRegistrationStatus(Context context, int status) {
        Logger2.log("Update Connection setStatus");
        saveRegistrationStatus(context, status, false);
    }

    public static void saveRegistrationStatus(Context context, int status, boolean silent) {
        Logger2.log("Update Connection setStatus,silently  = %s , %s", status, silent);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so
        // getRegistrationStatus sees the new value immediately.
        prefs.edit().putInt("com.welsanor.frsiplibrary.network.RegisterDevice.is.registered", status).apply();
        if (!silent) {
            // Receivers read the new status under the same key that the preference uses.
            Intent intent = new Intent("com.welsanor.frsiplibrary.network.RegisterDevice.REGISTER_DEVICE_STATUS_BROADCAST");
            intent.putExtra("com.welsanor.frsiplibrary.network.RegisterDevice.is.registered", status);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
