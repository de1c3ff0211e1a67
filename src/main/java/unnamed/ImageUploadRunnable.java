/*
 * Starts the avatar upload once an image has been chosen. run() builds an UploadAvatarTask from
 * the activity, the chosen image, a JPEG MIME type, a false flag and the value of Messaging's
 * getSafeJid, then executes it.
 */
package unnamed;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.welsanor.messaging.common.Messaging;

/**
 * A {@link Runnable} that's run on the UI thread to start the avatar upload.
 */
public class ImageUploadRunnable implements Runnable
{
    public final ImageUploadCallback uploadCallback;
    public final ChosenImage fileSource;

    public ImageUploadRunnable(ImageUploadCallback callback, ChosenImage source)
    {
        uploadCallback = callback;
        fileSource = source;
    }

    @Override
    public void run()
    {
        // The activity and presenter are reached by walking back from the upload callback through
        // the click listener to the options callback.
        new UploadAvatarTask(uploadCallback.clickListener.optionsCallback.activity,
                fileSource,
                "image/jpeg", false,
                Messaging.getInstance().getSafeJid(uploadCallback.clickListener.optionsCallback.settingsPresenter.context))
                .execute();
    }
}
