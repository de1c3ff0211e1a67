/*
 * Turns SIP call and NOTIFY events into healthcare alert screens. onNotifyReceived dispatches on
 * the event name: an alert event reads its id, ringtone, URL and ring-duration headers and calls
 * showHealthcareAlert, and a cancel event relays its id through sendAlertCancel.
 * onCallStateChanged opens a cached bye URL when a call ends and then clears the header cache, and
 * it shows CallRejectActivity for an outgoing call that ends or fails with a reject header. Every
 * activity is started from the stored context with FLAG_ACTIVITY_NEW_TASK, which Android requires
 * when the context is not an activity.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.URLUtil;

import com.welsanor.call.CallRejectActivity;
import com.welsanor.call.LinphoneManager;
import com.welsanor.frsipacute.R;
import com.welsanor.frsipacute.healthcare.activities.WebActivity;
import com.welsanor.frsipacute.healthcare.alert.HealthcareAlertActivity;

import java.util.HashMap;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Event;
import org.linphone.core.SubscriptionState;

public class HealthcareCallListener implements CallEventListener {

    /**
     * Used for every activity launch and broadcast made by the instance methods.
     */
    public Context context;

    /**
     * Initialize the listener with the context shared
     * @param context Application context
     */
    public HealthcareCallListener(Context context) {
        this.context = context;
    }

    /**
     * Posts the X-frSIP-Healthcare-Alert-Cancel event with the alert id
     * @param context Application context
     * @param alertId ID of the alert
     */
    public static void sendAlertCancel(Context context, String alertId) {
        // The cancel travels as a local broadcast whose header map carries the id under the key
        // alertId.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("alertId", alertId);
        AppUtils.sendLocalBroadcast(context, "X-frSIP-Healthcare-Alert-Cancel", headers);
    }

    /**
     * Sets the alert ringtone and starts ringing
     * @param alertId ringtone number
     */
    public static void stopAlertRingtone(String alertId) {
        try {
            // Integer.parseInt also throws NumberFormatException for a null string, so a missing
            // header is logged here the same way as a non-numeric one, and the previously set ring
            // type stays in place.
            LinphoneManager.getInstance().setRingType(Integer.parseInt(alertId));
        } catch (NumberFormatException e) {
            Logger2.log("Healthcare alert ringtone missing or not a number");
        }
        // Ringing starts even when parsing failed.
        LinphoneManager.getInstance().startRinging2();
    }

    /**
     * Show healthcare alert on screen and, unless audio playback is marked ready, start the alert ringtone after a second
     * @param context Application context
     * @param alertId ID of the alert
     * @param alertRingtone ringtone number
     * @param alertURL URL to display on the web browser in the healthcare alert activity
     * @param ringDuration ring duration passed to the healthcare alert activity
     */
    public static void showHealthcareAlert(Context context, String alertId, String alertRingtone, String alertURL, String ringDuration) {
        Intent myIntent = new Intent(context, HealthcareAlertActivity.class);
        // If HealthcareAlertActivity is already running, these flags bring it forward rather than
        // stacking a new copy, and an instance on top receives the new extras through onNewIntent.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        myIntent.putExtra("url", alertURL);
        myIntent.putExtra("alertId", alertId);
        myIntent.putExtra("ringDuration", ringDuration);
        // The ringtone is scheduled only while the ready-for-audio-playback preference is false or
        // absent (it defaults to false); when it is true, no ringtone is started here.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.ready_for_audio_playback_after_login_key), false)) {
            // The task runs on the main looper at least 1000 ms later, so it always fires after
            // startActivity below has been called.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                stopAlertRingtone(alertRingtone);
            }, 1000);
        }
        context.startActivity(myIntent);
        // The alert broadcast carries no headers, unlike the cancel broadcast.
        AppUtils.sendLocalBroadcast(context, "X-frSIP-Healthcare-Alert", null);
    }

    @Override
    public void onCallStateChanged(Core lc, Call call, Call.State cstate, String message) {
        if (cstate == Call.State.End){
            String username = call.getRemoteAddress().getUsername();

            // The bye header is looked up by the remote username, and only an http or https URL
            // opens WebActivity.
            if (CallHeaderCache.getInstance().getHeader(username, "X-NC-URI-Bye") != null &&
                    URLUtil.isNetworkUrl(CallHeaderCache.getInstance().getHeader(username, "X-NC-URI-Bye"))) {
                Intent i = new Intent(context, WebActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
                i.putExtra("url", CallHeaderCache.getInstance().getHeader(username, "X-NC-URI-Bye"));
                context.startActivity(i);
            }
            // clear is called on every ended call, whether or not a URL was opened.
            CallHeaderCache.getInstance().clear();
        }
        // End matches both this block and the one above, so an ended call can open the bye page
        // and the reject screen together.
        if (cstate == Call.State.End || cstate == Call.State.Error) {
            String rejectReason = call.getRemoteParams().getCustomHeader("X-frSIP-Acute-Reject");
            if (rejectReason == null) {
                // X-frSIP-Acute-Reject wins; X-TestHeader is read only when the first header is
                // absent.
                rejectReason = call.getRemoteParams().getCustomHeader("X-TestHeader");
            }
            // Incoming calls never show the reject screen; for example, an outgoing call ending in
            // Error with X-TestHeader present opens CallRejectActivity with that header value as
            // the reason.
            if (call.getDir() == Call.Dir.Outgoing && rejectReason != null) {
                Intent rejectIntent = new Intent(context, CallRejectActivity.class);
                rejectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
                rejectIntent.putExtra("reason", rejectReason);
                context.startActivity(rejectIntent);
            }
        }
    }

    @Override
    public void onNotifyReceived(Core lc, Event ev, SubscriptionState state) {
        String eventName = ev.getName();
        // Names are compared exactly, and any other event name is ignored.
        if (eventName.equals("X-frSIP-Healthcare-Alert")) {
            Logger2.log("Received SIP notify to show healthcare alert");
            String id = ev.getCustomHeader("frSIPHealthcareAlertId");
            String ringtone = ev.getCustomHeader("frSIPHealthcareAlertRingtone");
            String url = ev.getCustomHeader("frSIPHealthcareAlertURL");
            // The header values are passed on unchecked, so absent headers reach
            // showHealthcareAlert as whatever getCustomHeader returns.
            String ringDuration = ev.getCustomHeader("frSIPHealthcareAlertRingDuration");


            showHealthcareAlert(context, id, ringtone, url, ringDuration);
        } else if (eventName.equals("X-frSIP-Healthcare-Alert-Cancel")) {
            Logger2.log("Received SIP notify to cancel healthcare alert");
            String id = ev.getCustomHeader("frSIPHealthcareAlertId");
            sendAlertCancel(context, id);
        }
    }
}
