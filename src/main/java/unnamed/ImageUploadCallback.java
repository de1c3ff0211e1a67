package unnamed;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;

/**
 * A {@link ImageChooserListener} that's called by a {@link com.kbeanie.imagechooser.api.ImageChooserManager} when
 * an image is ready or when it has failed.
 */
public class ImageUploadCallback implements ImageChooserListener
{
    public final ImageOptionClickListener clickListener;

    public ImageUploadCallback(ImageOptionClickListener listener)
    {
        clickListener = listener;
    }

    @Override
    public void onError(String message)
    {
        clickListener.optionsCallback.settingsPresenter.view.showUploadError(message);
    }

    @Override
    public void onImageChosen(ChosenImage source)
    {
        // The upload task is created on the activity's UI thread, whatever thread delivers the
        // image.
        clickListener.optionsCallback.activity.runOnUiThread(
                new ImageUploadRunnable(this, source));
    }
}
