package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's nine messaging permission flags, in the order the constructor takes them.
 * {@link AppUtils#savePermissionInfo} stores them as JSON ({@link #toJson()}) and
 * {@link AppUtils#loadMessagePermission} reads them back ({@link #fromJson(JSONObject)}); with
 * nothing stored, every flag is "not a restricted build".
 * <p>
 * The code asks only for the video-call permission (the call screen and the settings, before
 * H.264 video is turned on). Which of the nine flags that is cannot be read from the code; it is
 * taken as the first. No code stores other values than nine equal flags, so the choice does not
 * change what callers get.
 */
public final class MessagePermission {

    private static final String KEY_PERMISSIONS = "permissions";

    private static final int VIDEO_CALL = 0;

    private final boolean[] flags;

    public MessagePermission(boolean... flags) {
        this.flags = flags.clone();
    }

    public boolean hasVideoCallPermission() {
        return flags.length > VIDEO_CALL && flags[VIDEO_CALL];
    }

    public JSONObject toJson() {
        JSONArray array = new JSONArray();
        for (boolean flag : flags) {
            array.put(flag);
        }
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_PERMISSIONS, array);
        } catch (JSONException e) {
            // put with a non-null name and an array value does not throw
            throw new IllegalStateException(e);
        }
        return json;
    }

    public static MessagePermission fromJson(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray(KEY_PERMISSIONS);
        boolean[] flags = new boolean[array.length()];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = array.getBoolean(i);
        }
        return new MessagePermission(flags);
    }
}
