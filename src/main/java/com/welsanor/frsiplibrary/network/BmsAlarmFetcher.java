/*
 * Fetches a page of BMS alarms for a user and hands the JSON reply to a FetchCallback. The paging
 * values and the missed flag go in the params map. The user goes in the separate data map, which
 * FrsipRequest takes as its fourth argument where the other helpers pass null. Token expiry during
 * the request sends the automatic sign-out broadcast, and any failure reaches the callback as a
 * bare onError.
 */
package com.welsanor.frsiplibrary.network;

import android.content.Context;
import android.content.Intent;

import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

import unnamed.NetworkManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BmsAlarmFetcher
{
    public interface FetchCallback
    {
        void onSuccess(JSONObject response);
        void onError();
    }

    public static void fetchBmsAlarms(final Context context, String user, boolean all, int page, int start, int limit, final FetchCallback callback)
    {
        final NetworkManager manager = NetworkManager.getInstance(context);
        FrsipRequest.FrsipAction action = FrsipRequest.FrsipAction.GetBmsAlarm;
        HashMap<String, String> params = new HashMap<>();
        // Numbers are sent as decimal strings; for example page 2, start 40 and limit 20 become
        // "2", "40" and "20".
        params.put("page", page + "");
        params.put("start", start + "");
        params.put("limit", limit + "");
        // all set to true sends "1" for missed, and false sends "0".
        params.put("missed", (all ? "1" : "0"));

        HashMap<String, String> data = new HashMap<>();
        data.put("user", user);

        FrsipRequest request = new FrsipRequest(manager, action, params, data, new FrsipRequest.FrsipResponseListener(action)
        {
            @Override
            public void onResponse(JSONObject response)
            {
                super.onResponse(response);
                // The whole reply is passed on without checking a "success" field, and a null
                // callback simply drops it.
                if (callback != null)
                    callback.onSuccess(response);
            }
        }, new FrsipRequest.FrsipRequestErrorListener(manager, action, new FrsipRequest.FrsipRequestErrorListener.TokenExpiredListener()
        {
            @Override
            public void onTokenExpired()
            {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"));
            }
        })
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                super.onErrorResponse(volleyError);
                if (callback != null)
                    callback.onError();
            }
        });
        manager.addToRequestQueue(request);
    }
}
