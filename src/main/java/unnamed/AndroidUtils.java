package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class AndroidUtils {

    /**
     * Check if a list of permissions are all granted.
     *
     * @param context application context.
     * @param permissions list of permissions.
     * @return true if all is granted else false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // Before API 23 permissions are granted at install time and checkSelfPermission does not
        // exist, so every permission counts as granted.
        if (!isMarshmallowOrAbove()) {
            return true;
        }
        // Stops at the first denied permission. An empty array returns true.
        for (final String permission : permissions) {
            if(context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Closes software keyboard if it is in use.
     *
     * @param activity activity object.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            // Does nothing when no view has focus, because there is no window token to pass.
            InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Checks whether the current android version is marshmallow or above,
     *
     * @return true if android version is marshmallow or above else false.
     */
    public static boolean isMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Set the colour of the status bar, clearing the translucent status flag.
     * @param activity activity whose window is changed
     * @param colorRes colour resource id for the status bar
     */
    public static void setTranslucentStatusBar(Activity activity, int colorRes) {
        Window window = activity.getWindow();
        // The status bar colour only takes effect while the window draws system bar backgrounds
        // and the translucent status flag is off.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(activity.getResources().getColor(colorRes));

    }

    /**
     * Test an array of values to make sure that they are all zero.
     * @param value array of values
     * @return true if the array is not empty and all of it is composed of zeros
     */
    public static boolean allZero(final int[] value)  {
        // An empty array returns false, so at least one element must be present. A null array
        // throws.
        if (value.length < 1) {
            return false;
        }
        for (int i : value) {
            if (i != 0) {
                return false;
            }
        }
        return true;
    }

}
