package com.welsanor.imagechooser.camera

/**
 * The camera2 side of [CameraContract]: what the preview fragment drives as its texture comes and
 * goes and as it is paused and resumed.
 */
object CameraLollipopContract {

    interface Presenter : CameraContract.Presenter {
        /** Opens the current camera onto a preview of [width] x [height]. */
        fun openCamera(width: Int, height: Int)

        /** Fits the preview to a view of [viewWidth] x [viewHeight] in the current rotation. */
        fun configureTransform(viewWidth: Int, viewHeight: Int)

        /** Prepares the output file and the background thread. */
        fun start()

        /** Closes the camera and stops the background thread. */
        fun stop()
    }
}
