package unnamed;

import com.kbeanie.imagechooser.api.ChosenImage;

/**
 * A {@link ImageUploadListener} that's called by a {@link ImageUploader} when
 * an image is ready or when it has failed.
 */
public class ImageUploadCallback implements ImageUploadListener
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
    public void onImageReady(ChosenImage source)
    {
        // The upload task is created on the activity's UI thread, whatever thread delivers the
        // image.
        clickListener.optionsCallback.activity.runOnUiThread(
                new ImageUploadRunnable(this, source));
    }
}
