// Stand-in for the image chooser library's com.kbeanie.imagechooser.api.ImageChooserManager (library not
// served by Maven Central): choose() starts the system gallery picker (type 291) or camera (type 294) for
// a result with the type as request code; submit() takes that result, stores the image as a file in the
// given folder on a background thread and hands its path to the listener.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {

    private static final int PICK_PICTURE = 291;
    private static final int CAPTURE_PICTURE = 294;

    private final Activity activity;
    private final int type;
    private final String folder;
    /** Passed by the callers (true or false); nothing they do depends on it, so it changes nothing here. */
    private final boolean option;
    /** With scoped storage a picked image is always copied; without it a file:// pick is used in place. */
    private final boolean scopedStorage;
    private ImageChooserListener listener;

    public ImageChooserManager(Activity activity, int type, String folder, boolean option, boolean scopedStorage) {
        this.activity = activity;
        this.type = type;
        this.folder = folder;
        this.option = option;
        this.scopedStorage = scopedStorage;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    /** Starts the picker; throws when the type is unknown or no app handles the Intent. */
    public void choose() {
        Intent intent;
        if (type == PICK_PICTURE) {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        } else if (type == CAPTURE_PICTURE) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            throw new IllegalArgumentException("Unknown chooser type: " + type);
        }
        activity.startActivityForResult(intent, type);
    }

    /** Handles the picker's result (requestCode is the type given to choose()). */
    public void submit(final int requestCode, final Intent data) {
        new Thread(() -> {
            try {
                File file = requestCode == CAPTURE_PICTURE ? saveCapture(data) : savePick(data);
                if (listener != null) {
                    listener.onImageChosen(new ChosenImage(file.getAbsolutePath()));
                }
            } catch (Exception e) {
                if (listener != null) {
                    listener.onError(e.getMessage() != null ? e.getMessage() : e.toString());
                }
            }
        }, "ImageChooserManager").start();
    }

    private File savePick(Intent data) throws IOException {
        Uri uri = data != null ? data.getData() : null;
        if (uri == null) {
            throw new IOException("No image was chosen");
        }
        if (!scopedStorage && "file".equals(uri.getScheme()) && uri.getPath() != null) {
            return new File(uri.getPath());
        }
        String mime = activity.getContentResolver().getType(uri);
        File file = newFile("image/png".equals(mime) ? ".png" : ".jpg");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("Cannot read " + uri);
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private File saveCapture(Intent data) throws IOException {
        Bundle extras = data != null ? data.getExtras() : null;
        Object picture = extras != null ? extras.get("data") : null;
        if (!(picture instanceof Bitmap)) {
            throw new IOException("The camera returned no picture");
        }
        File file = newFile(".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            ((Bitmap) picture).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private File newFile(String extension) throws IOException {
        File dir = new File(folder);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return new File(dir, "IMG_" + System.currentTimeMillis() + extension);
    }
}
