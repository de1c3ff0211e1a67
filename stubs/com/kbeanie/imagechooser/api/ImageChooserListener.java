// Stand-in for the image chooser library's com.kbeanie.imagechooser.api.ImageChooserListener (library
// not served by Maven Central). Both calls come from a background thread.
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {

    void onImageChosen(ChosenImage image);

    void onError(String reason);
}
