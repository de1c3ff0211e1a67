package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * What a push does on this device. {@link #handle(Map)} reads the data of one push (Firebase's
 * data map, or the "data" object of a push the event dispatcher delivers) and takes one action:
 * <ul>
 * <li>frSIPHealthcareAlertId: a healthcare alert, shown, or cancelled when its "type" is
 * {@link #TYPE_ALERT_CANCEL} (the name of the SIP NOTIFY event that cancels an alert);</li>
 * <li>frSIPBMSAlarmId: a BMS alarm;</li>
 * <li>announcement.frSIPAnnouncementEventId: a broadcast announcement;</li>
 * <li>msgId: a chat message: the messaging service logs in and the message is notified;</li>
 * <li>"type" {@link #TYPE_PUSH_TO_TALK}: push-to-talk, which starts the push-to-talk service;</li>
 * <li>"type" {@link #TYPE_TEXT}: a plain text ("message") shown as a notification;</li>
 * <li>anything else wakes the SIP service (an incoming call), with the account of
 * {@link #KEY_SIP_ACCOUNT} when the push names one.</li>
 * </ul>
 * A push that carries {@link #KEY_BADGE} also updates the voicemail count; a push with only the
 * count does nothing more.
 */
public abstract class BasePushAction {

    public static final String KEY_TYPE = "type";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_BADGE = "badge";
    public static final String KEY_SIP_ACCOUNT = "sipAccount";
    public static final String TYPE_PUSH_TO_TALK = "ptt";
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_ALERT_CANCEL = "X-frSIP-Healthcare-Alert-Cancel";

    public void handle(Map<String, String> data) {
        if (data == null || data.isEmpty()) {
            Logger2.warn("Push without data ignored");
            return;
        }
        String type = data.get(KEY_TYPE);
        if (data.containsKey(KEY_BADGE)) {
            try {
                updateNotificationCount(Integer.parseInt(data.get(KEY_BADGE).trim()));
            } catch (NumberFormatException e) {
                Logger2.warn("Push with a bad count: %s", data.get(KEY_BADGE));
            }
        }
        try {
            if (data.containsKey("frSIPHealthcareAlertId")) {
                if (TYPE_ALERT_CANCEL.equals(type)) {
                    notifyListenerJson(new JSONObject(data));
                } else {
                    forwardJsonToListener(new JSONObject(data));
                }
            } else if (data.containsKey("frSIPBMSAlarmId")) {
                showBmsAlarm(new JSONObject(data));
            } else if (data.containsKey("announcement.frSIPAnnouncementEventId")) {
                showAnnouncement(data);
            } else if (data.containsKey("msgId")) {
                startMessagingService();
                showMessagingNotification(data);
            } else if (TYPE_PUSH_TO_TALK.equals(type)) {
                startRootService();
            } else if (TYPE_TEXT.equals(type)) {
                String message = data.get(KEY_MESSAGE);
                showTextNotification(message != null ? message : "");
            } else if (!data.containsKey(KEY_BADGE) || data.containsKey(KEY_SIP_ACCOUNT)) {
                String sipAccount = data.get(KEY_SIP_ACCOUNT);
                startMainService(sipAccount != null ? sipAccount : "");
            }
        } catch (JSONException e) {
            Logger2.error(e, "Push data could not be read: %s", data);
        }
    }

    /** A healthcare alert to show. */
    public abstract void forwardJsonToListener(JSONObject jsonObj) throws JSONException;

    /** A healthcare alert to cancel. */
    public abstract void notifyListenerJson(JSONObject jsonObj) throws JSONException;

    /** Wakes the SIP service; an empty account means the push named none. */
    public abstract void startMainService(String sipAccount);

    public abstract void startMessagingService();

    /** Starts the push-to-talk service. */
    public abstract void startRootService();

    public abstract void showAnnouncement(Map<String, String> data);

    public abstract void showBmsAlarm(JSONObject jsonObj) throws JSONException;

    public abstract void showMessagingNotification(Map<String, String> map);

    public abstract void showTextNotification(String message);

    public abstract void updateNotificationCount(int pushCount);
}
