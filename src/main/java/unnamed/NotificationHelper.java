/*
 * Wraps a Context's NotificationManager to check whether the app may post notifications and to
 * register channels, picking platform calls or fallbacks by API level; from() is shorthand for the
 * constructor.
 */
package unnamed;

import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public final class NotificationHelper {
    public final Context context;
    public final NotificationManager notificationManager;
    public static final Object LOCK = new Object();
    public static Set<String> CHANNEL_IDS = new HashSet<>();
    public static final Object SECONDARY_LOCK = new Object();

    public NotificationHelper(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationHelper from(Context context) {
        return new NotificationHelper(context);
    }

    public boolean areNotificationsEnabled() {
        // API 24 and up answer directly; older releases fall through to an app-ops check for this
        // app's uid and package.
        if (Build.VERSION.SDK_INT >= 24) {
            return this.notificationManager.areNotificationsEnabled();
        }
        AppOpsManager appOps = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo applicationInfo = this.context.getApplicationInfo();
        String packageName = this.context.getApplicationContext().getPackageName();
        int uid = applicationInfo.uid;
        try {
            // The app-ops check uses reflection to find checkOpNoThrow and the static
            // OP_POST_NOTIFICATION code; the argument to get is ignored because the field is
            // static.
            Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
            int value = ((Integer) opPostNotificationValue.get(Integer.class)).intValue();
            // A mode of 0, AppOpsManager.MODE_ALLOWED, means allowed; any other mode returns
            // false.
            return ((Integer) checkOpNoThrowMethod.invoke(appOps, value, uid, packageName)).intValue() == 0;
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException | RuntimeException ignored) {
            // If any reflective step fails, notifications are assumed enabled.
            return true;
        }
    }

    public void createChannel(NotificationChannel channel) {
        // Channels exist only from API 26, so on older releases this does nothing.
        if (Build.VERSION.SDK_INT >= 26) {
            this.notificationManager.createNotificationChannel(channel);
        }
    }
}
