package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.welsanor.pushtotalk.activities.AlarmDummyActivity;
import com.welsanor.pushtotalk.services.PushToTalkService;

import welsanor.com.root.R;

/**
 * Raises a BMS alarm that a push brought: the alarm screen (AlarmDummyActivity) comes up with the
 * alarm dialog (title and text stored here, read by PushToTalkService) and the looping alarm
 * sound, which stops when the alarm is acknowledged or its alert duration is over.
 */
public final class BmsAlarmNotifier {

    private BmsAlarmNotifier() {
    }

    public static void show(Context context, String id, String description, String time,
                            String alertDurationSeconds) {
        Logger2.debug("BMS alarm %s at %s for %s s", id, time, alertDurationSeconds);
        AppUtils.saveAlertDialogId(context, id);
        AppUtils.saveAlertDialogTitle(context, context.getString(R.string.bms_alarm_title));
        AppUtils.saveAlertDialogMsg(context, description + "\n" + time);

        Intent intent = new Intent(context, AlarmDummyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        int seconds;
        try {
            seconds = Integer.parseInt(alertDurationSeconds.trim());
        } catch (NumberFormatException e) {
            seconds = 0;
        }
        if (seconds > 0) {
            final Context appContext = context.getApplicationContext();
            new Handler(Looper.getMainLooper()).postDelayed(() -> stopAlertSound(appContext),
                    seconds * 1000L);
        }
    }

    /** Stops the alarm sound of a running PushToTalkService; starts no service. */
    private static void stopAlertSound(final Context context) {
        context.bindService(new Intent(context, PushToTalkService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ((PushToTalkService.LocalBinder) binder).getService().stopAlertSound();
                context.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
    }
}
