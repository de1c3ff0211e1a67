/*
 * Sends the signed-in user's password change as a FrsipRequest on the shared NetworkManager queue.
 * Success and error answers reach the same listener. The error path first runs the library's own
 * error handling, which is given a token-expiry callback that broadcasts the automatic sign-out.
 * It then turns the server's error body, or a fixed failure object, into the JSON answer.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.network.FrsipRequest;
import com.welsanor.frsiplibrary.profile.Profile;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Account requests of the signed-in user.
 */
public final class AccountService {

    private AccountService() {
    }

    /**
     * {@code v1/put/personal/password} with current_password, password and keep_session (0/1). The
     * listener gets the server's JSON answer also when the server refuses with an error status
     * (its body carries {@code success: false} and the field {@code errors}); without a readable
     * body it gets {@code {"success": false}}.
     */
    public static void changePassword(final Context context, String currentPassword, String newPassword,
                                      boolean keepSession, final FrsipRequest.FrsipResponseListener responseListener) {
        final NetworkManager manager = NetworkManager.getInstance(context);
        Map<String, String> params = new HashMap<>();
        // The username comes from the stored profile, not from the caller.
        params.put("username", Profile.getUsername(context));
        params.put("current_password", currentPassword);
        params.put("password", newPassword);
        params.put("keep_session", keepSession ? "1" : "0");
        FrsipRequest.FrsipAction action = FrsipRequest.FrsipAction.ChangePassword;
        manager.addToRequestQueue(new FrsipRequest(manager, action, params, null, responseListener,
                new FrsipRequest.FrsipRequestErrorListener(manager, action,
                        new FrsipRequest.FrsipRequestErrorListener.TokenExpiredListener() {
                            @Override
                            public void onTokenExpired() {
                                // A local broadcast, received only inside this app's process.
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                                        "com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"));
                            }
                        }) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        JSONObject answer = null;
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            try {
                                // The body is read as UTF-8; a body that is not a JSON object
                                // throws, is logged, and leaves answer null.
                                answer = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                            } catch (Exception e) {
                                Logger2.error("Change password: unreadable answer %s", e.getMessage());
                            }
                        }
                        // A missing or unreadable body ends as a bare success-false object, so the
                        // listener still gets an object.
                        if (answer == null) {
                            answer = new JSONObject();
                            try {
                                answer.put("success", false);
                            } catch (Exception ignored) {
                                // a fresh object takes any key
                            }
                        }
                        // Callers cannot tell success from failure by which callback runs; they
                        // have to read success.
                        responseListener.onResponse(answer);
                    }
                }));
    }
}
