/*
 * Turns the alert-list JSON reply into AlarmHistory objects for AlertListCallback. After the base
 * class logs the reply, a true "success" flag leads to each entry of "list" being read. A false
 * flag or any JSONException ends in onError instead. When a callback is set, it gets exactly one
 * of its two calls per reply.
 */
package com.welsanor.frsipacute.network;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AlarmHistory;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;

/**
 * Response listener
 */
public final class AlertListResponseListener extends FrsipAcuteRequest.ResponseLogListener {

    public final AlertListFetcher.AlertListCallback callback;
    public final Context context;

    public AlertListResponseListener(FrsipAcuteRequest.HealthCareAction action, AlertListFetcher.AlertListCallback callback, Context context) {
        super(action);

        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onResponse(JSONObject response) {
        super.onResponse(response);
        try {
            if (response.getBoolean("success")) {
                //Read every alert of the list: message, time, url, id and missed flag
                JSONArray array = response.getJSONArray("list");

                // IntRange is inclusive, so 0..length-1 covers every index. For an empty array the
                // range is 0..-1, which yields nothing and gives an empty alert list.
                Iterable<Integer> range = new IntRange(0, array.length() - 1);
                ArrayList list = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
                Iterator<Integer> iterator = range.iterator();

                while (iterator.hasNext()) list.add(array.getJSONObject(((IntIterator) iterator).nextInt()));

                List alertList = list;
                Collection collection = new ArrayList(CollectionsKt.collectionSizeOrDefault(alertList, 10));

                for (Object item : alertList) {
                    JSONObject alertInfo = (JSONObject) item;

                    String message;
                    try {
                        // A missing message key makes getString throw, which is caught here as
                        // null. The null, the literal text "null" and an empty string all fall
                        // back to the fixed string resource below.
                        message = alertInfo.getString("message");
                    } catch (JSONException e) {
                        message = null;
                    }

                    if (message == null || Objects.equals(message, "null") || message.length() == 0)
                        message = context.getString(2132018866);

                    // Values that are neither a String nor an Integer count as missed
                    String missed;
                    // Unlike message, a missing "missed" key throws to the outer catch. So does a
                    // missing id, time or url below. In that case the callback gets onError for
                    // the whole reply. For example, "1" or 1 count as missed, and "0" or 0 as not
                    // missed.
                    Object missedValue = alertInfo.get("missed");
                    if (missedValue instanceof String)
                        missed = (Objects.equals(missedValue, "1")) ? ("1") : ("0");
                    else if (missedValue instanceof Integer)
                        missed = (Objects.equals(missedValue, Integer.valueOf(1))) ? ("1") : ("0");
                    else
                        missed = "1";

                    String id = alertInfo.getString("id");
                    String time = alertInfo.getString("time");
                    String url = alertInfo.getString("url");

                    // The missed string is turned back into the boolean the constructor takes,
                    // which is true only for "1".
                    collection.add(new AlarmHistory(id, time, url, message, Objects.equals(missed, "1")));
                }

                if (callback != null) {
                    // The new list keeps the entries in the server's order.
                    callback.onAlertsFetched(new ArrayList<AlarmHistory>((List<AlarmHistory>) collection));
                }
            } else {
                if (callback != null) {
                    callback.onError("Request not successful");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            if (callback != null) {
                String errorString = e.getMessage();
                if (errorString == null) errorString = "";
                callback.onError(errorString);
            }
        }
    }
}
