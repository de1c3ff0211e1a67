/*
 * Builds and sends the settings HTTP requests. Companion maps each SettingsAction to a log name,
 * an HTTP method and a relative endpoint. The constructor uses these to choose GET or POST and to
 * build the full URL from FrsipRequest's base URL. For GET the parameters go into the query
 * string; for POST they are kept as form fields. getHeaders adds content type, user agent, session
 * token and a timestamp in seconds to each request. ActionResponseListener and AutoSignOutRequest
 * are the bases for the per-action listeners.
 */
package com.welsanor.settings.network.http;

import android.content.Context;
import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.welsanor.frsiplibrary.network.FrsipRequest;

import java.util.HashMap;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;

import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.Logger2;
import unnamed.NetworkManager;

public final class SettingsRequest extends FrsipRequest {

    public final String simpleClassName = SettingsRequest.class.getSimpleName();

    public SettingsRequest(final NetworkManager queue, final SettingsAction settingsAction,
                           final Map<String, String> params, final Map<String, String> pathParams,
                           final Response.Listener<JSONObject> listener,
                           final Response.ErrorListener errorListener) {
        // resolveHttpMethod is evaluated twice for one request. Only this call logs, so each
        // request logs its banner once.
        super(queue, companion.resolveHttpMethod(settingsAction, true),
                companion.buildUrl(queue.getContext(), settingsAction, params, pathParams),
                null, listener, errorListener);

        // Only POST actions store params for the body. For GET they are already in the URL and are
        // not stored here.
        if (companion.resolveHttpMethod(settingsAction,
                false) == com.android.volley.Request.Method.POST) {
            this.params = params;
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new map is built on every call, so the timestamp is fresh for each attempt.
        final Map<String, String> headers = new HashMap<>();

        final String contentType = "application/x-www-form-urlencoded";
        headers.put("Content-Type", contentType);
        Logger2.debug("Header: " + "Content-Type = " + contentType);

        final String userAgent = NetworkManager.getUserAgent(super.context);
        headers.put("User-Agent", userAgent);
        Logger2.debug("User-Agent: " + userAgent);

        final String AppToken = super.session.getToken();
        headers.put("X-frSIP-App-Token", AppToken);
        // The token value is never logged; only a placeholder line is written.
        Logger2.debug("Header: " + "X-frSIP-Mobile = <hidden>");

        // Integer division drops the milliseconds. For example, 1234567 ms becomes 1234.
        final long timestamp = AppUtils.getCurrentTimeMillis() / 1000;
        final String clientTimestamp = timestamp + "";
        headers.put("X-Client-Timestamp", clientTimestamp);
        Logger2.debug("Header: " + "X-Client-Timestamp = " + clientTimestamp);

        return headers;
    }

    @Override
    public Map<String, String> getParams() {
        // Copies params and drops null values, so a null field is left out of the form instead of
        // being encoded. With no stored params, the result is an empty map.
        final Map<String, String> parameters = new HashMap<>();
        if (super.params != null) {
            for (String key : params.keySet()) {
                String value = params.get(key);
                if (value != null) {
                    parameters.put(key, value);
                }
            }
        }
        return parameters;
    }


    /**
     * Each constant needs a case in buildEndpoint, which throws NoWhenBranchMatchedException for
     * any action it does not list. getActionName falls back to n/a, and resolveHttpMethod falls
     * back to POST.
     */
    public enum SettingsAction {
        GetPickupNeighbour, GetStatusAndTimeSlot, GetSchedule, OverrideSchedule,
        RemoveOverriddenSchedule, GetCallForward, CreateCallForward, RemoveCallForward,
        SetSimpleMode, SetTimeSlotPriority, MatchTimeSlotAndStatus, DeleteTimeSlot, CreateTimeSlot,
        EditTimeSlot, DeleteStatus, CreateStatus, EditStatus, GetCallForwardNumberId,
        GetCallWaitingConfiguration, SetCallWaitingConfiguration
    }

    /**
     * Base success listener that only logs the reply under its action name. Subclasses call
     * super.onResponse before parsing.
     */
    public static class ActionResponseListener implements Response.Listener<JSONObject> {

        public final SettingsAction settingsAction;

        public ActionResponseListener(final SettingsAction mSettingsAction) {
            settingsAction = mSettingsAction;
        }

        @Override
        public void onResponse(final JSONObject response) {
            Logger2.debug("Response(" + companion.getActionName(settingsAction) + "): " + response);
        }
    }

    /**
     * Base error listener. It gives FrsipRequestErrorListener the action name and a callback that
     * sends the automatic sign-out local broadcast. When that callback runs is decided by the base
     * class.
     */
    public static class AutoSignOutRequest extends FrsipRequest.FrsipRequestErrorListener {

        public AutoSignOutRequest(final Context context, final NetworkManager requestQueue,
                                  final SettingsRequest.SettingsAction settingsAction) {
            // The lambda captures context, so the broadcast goes through the LocalBroadcastManager
            // of the context passed to the constructor.
            super(requestQueue, companion.getActionName(settingsAction), () -> {

                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                        "com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"));
                Logger2.debug("Automatic signout broadcast sent");
            });
        }
    }

    public static final Companion companion = new Companion();

    /**
     * pathParams key read by GetPickupNeighbour to complete its path.
     */
    public static final String EXTENSION_KEY = "extension";


    public static final class Companion {

        public Companion() {
        }

        /**
         * Returns a fixed log name per action. n/a is returned only for a constant not listed
         * here.
         */
        public final String getActionName(final SettingsAction settingsAction) {
            switch (settingsAction) {
                case GetPickupNeighbour:
                    return "GetPickupNeighbour";
                case RemoveCallForward:
                    return "RemoveCallForward";
                case CreateCallForward:
                    return "CreateCallForward";
                case GetCallForward:
                    return "GetCallForward";
                case SetSimpleMode:
                    return "SetSimpleMode";
                case RemoveOverriddenSchedule:
                    return "RemoveOverriddenSchedule";
                case OverrideSchedule:
                    return "OverrideSchedule";
                case SetTimeSlotPriority:
                    return "SetTimeSlotPriority";
                case GetSchedule:
                    return "GetSchedule";
                case GetStatusAndTimeSlot:
                    return "GetStatusAndTimeSlot";
                case MatchTimeSlotAndStatus:
                    return "MatchTimeSlotAndStatus";
                case DeleteTimeSlot:
                    return "DeleteTimeSlot";
                case CreateTimeSlot:
                    return "CreateTimeSlot";
                case EditTimeSlot:
                    return "EditTimeSlot";
                case DeleteStatus:
                    return "DeleteStatus";
                case CreateStatus:
                    return "CreateStatus";
                case EditStatus:
                    return "EditStatus";
                case GetCallForwardNumberId:
                    return "GetCallForwardNumberId";
                case GetCallWaitingConfiguration:
                    return "GetCallWaitingConfiguration";
                case SetCallWaitingConfiguration:
                    return "SetCallWaitingConfiguration";
                default:
                    return "n/a";
            }
        }

        /**
         * Only the five read actions listed resolve to GET. Every other action is sent as POST,
         * including those whose endpoint begins with put/ or delete/. The constructor passes doLog
         * true once per request.
         */
        public final int resolveHttpMethod(final SettingsAction settingsAction,
                                           final boolean doLog) {
            int httpMethod = Request.Method.GET;
            switch (settingsAction) {
                case GetSchedule:
                case GetStatusAndTimeSlot:
                case GetPickupNeighbour:
                case GetCallWaitingConfiguration:
                case GetCallForward:
                    break;
                default:
                    httpMethod = Request.Method.POST;
                    break;
            }

            if (doLog) {
                // For example, GetSchedule logs ********** Request: GetSchedule (GET) **********.
                String logMessage = "********** Request: " + getActionName(settingsAction) + ' ';
                logMessage += (httpMethod == Request.Method.POST)
                        ? "(POST)"
                        : "(GET)";
                logMessage += " **********";
                Logger2.debug(logMessage);
            }
            return httpMethod;
        }

        /**
         * Returns the path relative to the base URL. Actions with a path parameter append a value
         * from pathParams. If pathParams is null or lacks the key, the text null is appended. For
         * example, DeleteTimeSlot with timeSlotId 42 gives delete/numberingplan/timeslot/42.
         */
        public final String buildEndpoint(final SettingsAction settingsAction,
                                          final Map<String, String> params,
                                          final Map<String, String> pathParams) {

            String url = null;

            switch (settingsAction) {
                case GetPickupNeighbour:
                    url = "get/user/callpickupgroup/pickupneighbours/" + ((pathParams != null)
                            ? pathParams.get(EXTENSION_KEY)
                            : null);
                    break;
                case GetStatusAndTimeSlot:
                    url = "get/frsipswitchboard/schedule/view/form";
                    break;
                case GetSchedule:
                    url = "get/frsipswitchboard/schedule";
                    break;
                case GetCallForward:
                    url = "get/numberingplan/numbercallforward/view/list";
                    break;
                case GetCallWaitingConfiguration:
                    url = "configuration/extra/view/list";
                    break;
                case OverrideSchedule:
                    url = "post/numberingplan/numberstatusoverride";
                    break;
                case RemoveOverriddenSchedule:
                    url = "delete/numberingplan/numberstatusoverride/"
                            + ((pathParams != null)
                            ? pathParams.get("whatIsThisId")
                            : null);
                    break;
                case CreateCallForward:
                    url = "post/numberingplan/numbercallforward";
                    break;
                case RemoveCallForward:
                    url = "delete/numberingplan/numbercallforward/"
                            + ((pathParams != null)
                            ? pathParams.get("overrideId")
                            : null);
                    break;
                case SetSimpleMode:
                    url = "put/frsipswitchboard/schedule";
                    break;
                case SetTimeSlotPriority:
                    url = "put/frsipswitchboard/schedule/matching";
                    break;
                case MatchTimeSlotAndStatus:
                    url = "put/frsipswitchboard/schedule/matching/status";
                    break;
                case DeleteTimeSlot:
                    url = "delete/numberingplan/timeslot/" + ((pathParams != null)
                            ? pathParams.get("timeSlotId")
                            : null);
                    break;
                case CreateTimeSlot:
                    url = "post/numberingplan/timeslot";
                    break;
                case EditTimeSlot:
                    url = "put/numberingplan/timeslot/"
                            + ((pathParams != null)
                            ? pathParams.get("timeSlotId")
                            : null);
                    break;
                case DeleteStatus:
                    url = "delete/numberingplan/numberstatus/"
                            + ((pathParams != null)
                            ? pathParams.get("statusId")
                            : null);
                    break;
                case CreateStatus:
                    url = "post/numberingplan/numberstatus/";
                    break;
                case EditStatus:
                    url = "put/numberingplan/numberstatus/"
                            + ((pathParams != null)
                            ? pathParams.get("statusId")
                            : null);
                    break;
                case GetCallForwardNumberId:
                    url = "get/numberingplan/numbercallforward/view/form";
                    break;
                case SetCallWaitingConfiguration:
                    url = "put/configuration/extra/";
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }

            // GET actions carry their parameters as a query string
            if (resolveHttpMethod(settingsAction, false) == Request.Method.GET) {
                if (params != null) {
                    // currentIndex only separates the first pair, which gets ?, from the rest,
                    // which get &. Keys and values are appended as they are, with no encoding, in
                    // the map's iteration order. For example, start 0 and limit 5 give
                    // configuration/extra/view/list?start=0&limit=5.
                    int currentIndex = 1;
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (currentIndex == 1) {
                            url += "?";
                            currentIndex++;
                        } else {
                            url += "&";
                        }
                        url += key + "=" + value;
                    }
                }
            }
            return url;
        }

        public final String buildUrl(final Context context, final SettingsAction settingsAction,
                                     final Map<String, String> params,
                                     final Map<String, String> pathParams) {
            // Base URL and endpoint are joined with no separator added between them.
            final String url = FrsipRequest.getBaseUrl(context)
                    + buildEndpoint(settingsAction, params, pathParams);
            Logger2.debug("Url: " + url);
            return url;
        }

    }


}
