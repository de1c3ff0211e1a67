// Stand-in for the image chooser library's com.kbeanie.imagechooser.api.ChosenImage (library not served
// by Maven Central): the image the user picked or took, as a file on the device.
package com.kbeanie.imagechooser.api;

public class ChosenImage {

    private final String filePath;

    public ChosenImage(String filePath) {
        this.filePath = filePath;
    }

    /** Absolute path of the image file. */
    public String getFilePath() {
        return filePath;
    }

    @Override
    public String toString() {
        return "ChosenImage(" + filePath + ")";
    }
}
