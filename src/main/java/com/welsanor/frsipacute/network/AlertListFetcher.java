package com.welsanor.frsipacute.network;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

import kotlin.collections.d;

import unnamed.AlarmHistory;
import unnamed.MapUtils;
import unnamed.NetworkManager2;
import unnamed.Pair2;

/**
 * Responsible for fetching your alert list
 */
public final class AlertListFetcher {
    public static final Companion companion = new Companion();

    public static final class Companion {

        /**
         * Queues one page of the alert list; results and errors reach callback through the two
         * listeners.
         */
        public final void fetchAlertList(Context context, int offset, int limit, String username, boolean showsMissedAlarms, AlertListCallback callback) {
            NetworkManager2 networkManager = NetworkManager2.getInstance(context);
            FrsipAcuteRequest.HealthCareAction action = FrsipAcuteRequest.HealthCareAction.FetchHealthCareAlertList;
            // offset and limit become start and limit, the flag becomes missed=1 or 0, and
            // start_date is fixed; username goes both here and into the path via pathParams.
            Map<String, String> parameters = d.j(Pair2.of("start", String.valueOf(offset)),
                    Pair2.of("limit", String.valueOf(limit)),
                    Pair2.of("username", username),
                    Pair2.of("missed", showsMissedAlarms ? "1" : "0"),
                    Pair2.of("start_date", "2017-01-01"));
            Map<String, String> pathParams = MapUtils.mapOf(Pair2.of("username", username));
            FrsipAcuteRequest request = new FrsipAcuteRequest(networkManager, action, parameters, pathParams, new AlertListResponseListener(action, callback, context), new AlertListErrorListener(context, networkManager, action, callback));
            networkManager.addToRequestQueue(request);
        }

        public Companion() {
        }
    }

    public interface AlertListCallback {
        void onAlertsFetched(ArrayList<AlarmHistory> arrayList);

        void onError(String str);
    }
}
