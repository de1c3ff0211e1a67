package unnamed;

import android.content.DialogInterface;

import org.linphone.RootMainActivity;
import com.kbeanie.imagechooser.api.ImageChooserManager;

/**
 * A {@link android.content.DialogInterface.OnClickListener} that's called when one of the avatar
 * upload options is picked.
 */
public class ImageOptionClickListener implements DialogInterface.OnClickListener
{
    public final ImageOptionsCallback optionsCallback;

    public ImageOptionClickListener(ImageOptionsCallback callback)
    {
        optionsCallback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();

        // Item 0 selects type 294 and every other item selects 291, so the order of the image
        // options array decides which is which.
        int type = (which == 0 ? 294 : 291);
        optionsCallback.settingsPresenter.currentMedia =
                new ImageChooserManager(optionsCallback.activity, type,
                        FileUtils.getTempFile().getPath(),
                        false,
                        DeviceFeatures.isLowEndDevice());

        optionsCallback.settingsPresenter.currentMedia
                .setImageChooserListener(new ImageUploadCallback(this));
        try
        {
            // The cast requires a RootMainActivity. Any other activity throws, and the catch
            // reports it as an upload error after choose() has already run.
            optionsCallback.settingsPresenter.currentMedia.choose();

            ((RootMainActivity) optionsCallback.activity).setActivityResultHandler(optionsCallback.settingsPresenter.currentMedia);
        } catch (Exception e)
        {
            e.printStackTrace();
            optionsCallback.settingsPresenter.view.showUploadError(e.getMessage());
        }
    }
}
