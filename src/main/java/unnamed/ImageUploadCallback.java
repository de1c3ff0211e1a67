package unnamed;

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
    public void onImageReady(FilePathSource source)
    {
        // The upload task is created on the activity's UI thread, whatever thread delivers the
        // image.
        clickListener.optionsCallback.activity.runOnUiThread(
                new ImageUploadRunnable(this, source));
    }
}
