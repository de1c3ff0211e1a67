/*
 * Builds and queues the GET request that lists a user's alerts. The username goes into the URL
 * path and also into the query, next to the paging values and the missed flag.
 * AlertListResponseListener turns a successful reply into AlarmHistory items, and
 * AlertListErrorListener reports failures. Both report through the same callback.
 */
package com.welsanor.frsipacute.network;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

import kotlin.collections.MapsKt;

import unnamed.AlarmHistory;
import kotlin.TuplesKt;
import unnamed.NetworkManager;

/**
 * Responsible for fetching your alert list
 */
public final class AlertListFetcher {
    public static final Companion companion = new Companion();

    public static final class Companion {

        public final void fetchAlertList(Context context, int offset, int limit, String username, boolean showsMissedAlarms, AlertListCallback callback) {
            NetworkManager networkManager = NetworkManager.getInstance(context);
            FrsipAcuteRequest.HealthCareAction action = FrsipAcuteRequest.HealthCareAction.FetchHealthCareAlertList;
            // offset and limit are sent as decimal strings and the boolean as "1" or "0". For
            // example, offset 20, limit 10 and missed true give start=20, limit=10 and missed=1.
            // These become the query string because this action maps to GET.
            Map<String, String> parameters = MapsKt.mapOf(TuplesKt.to("start", String.valueOf(offset)),
                    TuplesKt.to("limit", String.valueOf(limit)),
                    TuplesKt.to("username", username),
                    TuplesKt.to("missed", showsMissedAlarms ? "1" : "0"),
                    TuplesKt.to("start_date", "2017-01-01"));
            Map<String, String> pathParams = MapsKt.mapOf(TuplesKt.to("username", username));
            FrsipAcuteRequest request = new FrsipAcuteRequest(networkManager, action, parameters, pathParams, new AlertListResponseListener(action, callback, context), new AlertListErrorListener(context, networkManager, action, callback));
            networkManager.addToRequestQueue(request);
        }

        public Companion() {
        }
    }

    public interface AlertListCallback {
        void onAlertsFetched(ArrayList<AlarmHistory> alerts);

        void onError(String message);
    }
}
