/*
 * Asks for nothing itself: once a permission request succeeds, it shows a list dialog built from
 * the image_options string array, and a click goes to an ImageOptionClickListener that reads the
 * presenter and activity kept here to start image selection. A denied permission does nothing.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import welsanor.com.root.R;

/**
 * A {@link PermissionRequester.Callback} that shows the avatar image options
 * once the permission is granted.
 */
public class ImageOptionsCallback implements PermissionRequester.Callback
{
    public final SettingsPresenter settingsPresenter;
    public final Activity activity;

    public ImageOptionsCallback(SettingsPresenter myPres, Activity activity)
    {
        settingsPresenter = myPres;
        this.activity = activity;
    }

    @Override
    public void onPermissionDenied()
    {

    }

    @Override
    public void onPermissionGranted()
    {
        // The order of entries in image_options decides the index that ImageOptionClickListener
        // receives.
        AlertDialog alert = new AlertDialog.Builder(activity).setItems(settingsPresenter.context.getResources().getStringArray(R.array.image_options),
                new ImageOptionClickListener(this)).create();
        alert.show();
    }
}
