/*
 * Requests announcements for a user from the server and hands the JSON reply to a callback, and
 * rebuilds the cached list of missed announcements from that reply. fetchAnnouncements queues one
 * request on the shared NetworkManager, with the paging values as query parameters and the user in
 * the body. Its listeners forward success or failure to the callback and turn an expired-token
 * error into a local sign-out broadcast. syncMissedAnnouncements calls it for missed items with a
 * very large limit, then updates the user counter, refreshes the activity and refills the cached
 * history list.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.network.FrsipRequest;
import com.welsanor.frsiplibrary.profile.Profile;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.RootMainActivity;

public class AnnouncementApi {
    /**
     * Integers go out as decimal strings and the flag as "1" or "0", so page 2, limit 20 and
     * missed true send page=2, limit=20, missed=1. Nothing is returned; the outcome arrives later
     * through the callback, which may be null.
     */
    public static void fetchAnnouncements(final Context context, String user, boolean missed, int page, int start, int limit, final AnnouncementCallback callback) {
        final NetworkManager networkManager = NetworkManager.getInstance(context);
        final FrsipRequest.FrsipAction action = FrsipRequest.FrsipAction.GetAnnouncement;
        HashMap params = new HashMap();
        params.put("page", page + "");
        params.put("start", start + "");
        params.put("limit", limit + "");
        StringBuilder sb = new StringBuilder();
        sb.append(missed ? "1" : "0");
        sb.append("");
        params.put("missed", sb.toString());
        HashMap<String, String> body = new HashMap<>();
        body.put("user", user);
        final AnnouncementCallback finalCallback = callback;
        networkManager.addToRequestQueue(new FrsipRequest(networkManager, action, params, body, new FrsipRequest.FrsipResponseListener(action) {
            @Override
            public void onResponse(JSONObject response) {
                // The base listener runs first, and the callback sees the response only after it.
                super.onResponse(response);
                AnnouncementCallback announcementCallback = callback;
                if (announcementCallback != null) {
                    announcementCallback.onSuccess(response);
                }
            }
        }, new FrsipRequest.FrsipRequestErrorListener(networkManager, action, new FrsipRequest.FrsipRequestErrorListener.TokenExpiredListener() {
            @Override
            public void onTokenExpired() {
                // Sent through LocalBroadcastManager, so only receivers registered in this app's
                // process get the sign-out request.
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"));
            }
        }) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                AnnouncementCallback announcementCallback = finalCallback;
                if (announcementCallback != null) {
                    announcementCallback.onFailure();
                }
            }
        }));
    }

    public static void syncMissedAnnouncements(final RootMainActivity activity) {
        final String username = Profile.getUsername(activity);
        // Page 0, start 0 and limit 99999 ask for all missed announcements in one reply, so the
        // length of the returned list is used directly as the missed count.
        fetchAnnouncements(activity, username, true, 0, 0, 99999, new AnnouncementCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Logger2.debug("announcement: %s", response);
                try {
                    JSONArray announcementList = response.getJSONArray("list");
                    int missedCount = announcementList.length();
                    Logger2.debug("missed announcement count : %s", Integer.valueOf(missedCount));
                    // The counter and the refresh happen before any item is parsed, so a malformed
                    // item still leaves the new count in place while its exception ends the loop.
                    Profile.setUserCounter(activity, missedCount);
                    activity.refreshParking();
                    // Concatenating a boolean gives the username followed by "true", so "alice"
                    // becomes "alicetrue".
                    String announcementHistoryCacheKey = username + true;
                    ArrayList<AnnouncementHistory> announcements = AnnouncementHistoryStore.getInstance().getList(announcementHistoryCacheKey);
                    // The list returned by the store is cleared and refilled; if parsing throws
                    // midway, it holds only the items read so far and saveList is not reached.
                    announcements.clear();
                    for (int i = 0; i < announcementList.length(); i++) {
                        JSONObject jsonObject = announcementList.getJSONObject(i);
                        Logger2.debug("jsonObject: " + jsonObject);
                        // id, time, title, content, sender and missed are required: getString
                        // throws JSONException when one is absent, and the catch below logs it.
                        // Only firstname and lastname may be missing, and they default to empty.
                        String id = jsonObject.getString("id");
                        String time = jsonObject.getString("time");
                        String title = jsonObject.getString("title");
                        String content = jsonObject.getString("content");
                        String firstName = "";
                        if (jsonObject.has("firstname")) {
                            firstName = jsonObject.getString("firstname");
                        }
                        String lastName = "";
                        if (jsonObject.has("lastname")) {
                            lastName = jsonObject.getString("lastname");
                        }
                        String sender = jsonObject.getString("sender");
                        // Any value other than the string "1" counts as not missed.
                        boolean missed = jsonObject.getString("missed").equals("1");
                        announcements.add(new AnnouncementHistory(id, time, title, content, missed, sender, missed, firstName, lastName));
                    }
                    AnnouncementHistoryStore.getInstance().saveList(username, announcements);
                } catch (JSONException e) {
                    Logger2.error(e);
                }
            }

            // Failures are ignored, leaving the counter and the cached list unchanged.
            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Receives the outcome of fetchAnnouncements: onSuccess with the whole reply object, or
     * onFailure with no details once an error response arrives.
     */
    public interface AnnouncementCallback {
        void onFailure();

        void onSuccess(JSONObject response);
    }
}
