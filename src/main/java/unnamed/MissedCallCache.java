/*
 * Keeps an app-wide cache of lists, values and per-user missed-alarm counts, reached through the
 * static INSTANCE. loadMissedCount fetches the user's alarm list and counts the entries newer than
 * the stored missed-alarm date. It saves that count under the username and sends a
 * displayMissedCount update, and readers then call getMissedCount. When the fetch fails, when
 * parsing fails, or when the stored count is zero, the service's missed-alarm tracker is started.
 */
package unnamed;

import android.content.Context;

import com.welsanor.frsiplibrary.network.BmsAlarmFetcher;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.pushtotalk.services.PushToTalkService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissedCallCache {

    public static MissedCallCache INSTANCE = new MissedCallCache();

    public Map<String, Object > values;
    public Map<String, Integer> counts;
    public Map<String, ArrayList<?>> lists;

    public static MissedCallCache getInstance() {
        return INSTANCE;
    }

    public MissedCallCache() {
        lists = new HashMap<>();
        values = new HashMap<>();
        counts = new HashMap<>();
    }

    public int getMissedCount(Context context) {
        // Returns 0 when no count is stored for the current username, for example before the first
        // successful load.
        return counts.get(Profile.getUsername(context)) == null ? 0 : counts.get(Profile.getUsername(context));
    }

    /**
     * Creates and stores an empty list for a key not yet seen, so the list returned is the cached
     * one and callers may change it in place.
     */
    public ArrayList<?> getList(String key) {
        ArrayList<?> arrayList = new ArrayList<>();
        if (!lists.containsKey(key)) {
            putList(key, arrayList);
        }
        return lists.get(key);
    }

    public void putList(String key, ArrayList<?> list) {
        lists.put(key, list);
    }

    /**
     * Remove all data inside list
     * @param key for which key you need to clear the records
     */
    public void clearList(String key) {
        // Relies on getList returning the stored list, so clearing it empties the cache entry and
        // keeps the key.
        ArrayList<?> arrayList = getList(key);
        arrayList.clear();
    }

    /**
     * Fetches the alarm list and stores how many alarms are newer than the missed alarm date.
     * Starts the missed alarm tracker when the fetch fails or nothing was missed.
     * @param context to check username
     */
    public void loadMissedCount(Context context, PushToTalkService pushToTalkService) {
        final Date missedAlarmDate = PushToTalkService.getMissedAlarmDate(context);
        BmsAlarmFetcher.fetchBmsAlarms(context, Profile.getUsername(context), true, 0, 0, 1000,
                new BmsAlarmFetcher.FetchCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        int missedCount = 0;
                        try {
                            JSONArray jsonArray = jsonObject.getJSONArray("list");
                            // Parses with the device's default locale and time zone; a time in any
                            // other layout throws ParseException, and the count is then not
                            // stored.
                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Date alarmDate = dateFormat.parse(jsonArray.getJSONObject(i).getString("time"));
                                // Stops at the first alarm older than the missed date and skips an
                                // alarm at exactly that time, so the count is right only if the
                                // list is ordered newest first. With missed date 10:00 and times
                                // 10:05, 10:00, 09:59, 10:30: 10:05 counts, 10:00 is skipped,
                                // 09:59 ends the loop, and the result is 1.
                                if (alarmDate.before(missedAlarmDate)) {
                                    break;
                                } else if (alarmDate.after(missedAlarmDate)){
                                    missedCount++;
                                }
                            }
                            // Stored only after the whole list parses; on an exception any earlier
                            // count for the user stays.
                            counts.put(Profile.getUsername(context), missedCount);
                            CallUtils.notifyUpdate(context, "displayMissedCount", null);
                        } catch (JSONException | ParseException e) {
                            e.printStackTrace();
                            if (pushToTalkService != null) {
                                pushToTalkService.startMissedAlarmTracker();
                            }
                        }
                        // Checked after the try block whether or not parsing failed, using
                        // whatever count is stored for the user.
                        if (getMissedCount(context) == 0 && pushToTalkService != null) {
                            pushToTalkService.startMissedAlarmTracker();
                        }
                    }

                    @Override
                    public void onError() {
                        // A null service skips starting the tracker, here as on the success path.
                        if (pushToTalkService != null) {
                            pushToTalkService.startMissedAlarmTracker();
                        }
                    }
                });
    }
}
