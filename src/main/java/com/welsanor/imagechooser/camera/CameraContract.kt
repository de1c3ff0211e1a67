package com.welsanor.imagechooser.camera

import java.io.File

/**
 * What the camera screen and its controller tell each other, and the camera and flash codes they
 * share. The flash codes are cycled in order by the controller's toggleFlash (off, auto, on), and
 * any code above [CameraSettings.flashOff] means the flash may fire.
 */
object CameraContract {

    interface CameraListener {
        /** A picture was taken and saved to [picture]. */
        fun onPictureTaken(picture: File)

        /** The flash mode of the current camera is now [flashMode]. */
        fun onFlashModeChanged(flashMode: Int)
    }

    interface Presenter {
        fun toggleFlash()

        fun switchCamera()

        fun takePicture()
    }

    object CameraSettings {
        /** Positions in the camera manager's id list. */
        const val backCamera = 0
        const val frontCamera = 1

        const val flashOff = 0
        const val flashAuto = 1
        const val flashOn = 2
    }

    fun getFlashAutoMode() = CameraSettings.flashAuto

    fun getFlashOnMode() = CameraSettings.flashOn

    fun getFlashOffMode() = CameraSettings.flashOff
}
