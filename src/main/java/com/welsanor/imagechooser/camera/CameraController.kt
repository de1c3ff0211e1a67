package com.welsanor.imagechooser.camera

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Size
import android.util.SparseIntArray
import android.view.Surface
import android.widget.Toast
import unnamed.CameraView
import unnamed.Logger2
import unnamed.FileUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.math.abs

@TargetApi(Build.VERSION_CODES.KITKAT)
class CameraController(private val context: Context,
                       private val cameraView: CameraView,
                       private val listener: CameraContract.CameraListener?,
                       private val customFilePath: String) : CameraLollipopContract.Presenter {

    private var cameraId: String = ""
    private var cameraDirection = CameraContract.CameraSettings.backCamera
    private var flashMode = CameraContract.CameraSettings.flashAuto
    /**
     * Indexed by cameraDirection. toggleFlash writes the back camera's entry.
     */
    private val flashModes = intArrayOf(CameraContract.CameraSettings.flashAuto, CameraContract.CameraSettings.flashOff)
    private var flashSupported = false

    private var backgroundHandler: Handler? = null
    private var backgroundThread: HandlerThread? = null

    private var sensorOrientation = 0

    private var captureSession: CameraCaptureSession? = null
    private lateinit var previewRequestBuilder: CaptureRequest.Builder
    private lateinit var previewRequest: CaptureRequest
    private lateinit var previewSize: Size
    private var imageReader: ImageReader? = null

    private var precaptureStartTime = 0L
    private val precaptureTimeoutMs = 2500L

    /**
     * The currently opened [CameraDevice].
     */
    private var cameraDevice: CameraDevice? = null

    /**
     * This is the output file for our picture.
     */
    private var file: File

    init {
        // Kotlin runs property initializers in declaration order, so the callbacks,
        // cameraOpenCloseLock and state declared below this block are not yet set while it runs.
        // Nothing that setController triggers right away may use them.
        cameraView.setPresenter(this)
        listener?.onFlashModeChanged(flashMode)
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(java.util.Date())
        file = File(
            if (customFilePath.isEmpty())
                "${FileUtils.getImageDirectory().path}${File.separator}${timeStamp}.jpg"
            else
                "${customFilePath}${File.separator}${timeStamp}.jpg")
    }

    /**
     * This a callback object for the [ImageReader]. "onImageAvailable" will be called when a
     * still image is ready to be saved.
     */
    private val onImageAvailableListener = ImageReader.OnImageAvailableListener { backgroundHandler?.post { processImage(it) } }

    /**
     * [CaptureRequest.CONTROL_AF_TRIGGER]
     * 0: CONTROL_AF_TRIGGER_IDLE;
     * 1: CONTROL_AF_TRIGGER_START;
     * 2: CONTROL_AF_TRIGGER_CANCEL;
     *
     * [CaptureResult.CONTROL_AF_STATE]
     * 0: CONTROL_AF_STATE_INACTIVE;
     * 1: CONTROL_AF_STATE_PASSIVE_SCAN;
     * 2: CONTROL_AF_STATE_PASSIVE_FOCUSED;
     * 3: CONTROL_AF_STATE_ACTIVE_SCAN;
     * 4: CONTROL_AF_STATE_FOCUSED_LOCKED;
     * 5: CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;
     * 6: CONTROL_AF_STATE_PASSIVE_UNFOCUSED;
     *
     * [CaptureResult.CONTROL_AE_STATE]
     * 0: CONTROL_AE_STATE_INACTIVE;
     * 2: CONTROL_AE_STATE_CONVERGED;
     * 3: CONTROL_AE_STATE_LOCKED;
     * 4: CONTROL_AE_STATE_FLASH_REQUIRED;
     * 5: CONTROL_AE_STATE_PRECAPTURE;
     */
    private val captureCallback = object : CameraCaptureSession.CaptureCallback() {
        // Partial results drive the same state machine as full results, so a step can fire before
        // the full result of its frame arrives.
        override fun onCaptureProgressed(session: CameraCaptureSession,
                                         request: CaptureRequest,
                                         partialResult: CaptureResult) {
            process(partialResult)
        }

        override fun onCaptureCompleted(session: CameraCaptureSession,
                                        request: CaptureRequest,
                                        result: TotalCaptureResult) {
            process(result)
        }

        private fun process(result: CaptureResult) {
            // Still-capture flow: lockFocus moves to WAITING_LOCK. From there it goes straight to
            // PICTURE_TAKEN, or to WAITING_PRECAPTURE, then WAITING_NON_PRECAPTURE, then
            // PICTURE_TAKEN. Nothing here sets state back to STATE_PREVIEW; the next lockFocus
            // restarts the flow from any state.
            when (state) {
                STATE_PREVIEW -> {
                    // We have nothing to do when the camera preview is working normally.
                }
                STATE_WAITING_LOCK -> {
                    checkFocusLock(result)
                }
                STATE_WAITING_PRECAPTURE -> {
                    // CONTROL_AE_STATE can be null on some devices
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    // A missing AE state also advances, so devices without it are not stuck here.
                    if (aeState == null ||
                        aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                        aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        state = STATE_WAITING_NON_PRECAPTURE
                    }
                }
                STATE_WAITING_NON_PRECAPTURE -> {
                    // CONTROL_AE_STATE can be null on some devices
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    // Any AE state other than PRECAPTURE, or a missing AE state, captures at once.
                    // PRECAPTURE waits until more than precaptureTimeoutMs has
                    // passed since runPrecaptureSequence recorded its start.
                    if (aeState == null ||
                        aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        state = STATE_PICTURE_TAKEN
                        captureStillPicture()
                    } else {
                        if (isPrecaptureTimeout()) {
                            Logger2.info("precapture time out, so call captureStillPicture")
                            state = STATE_PICTURE_TAKEN
                            captureStillPicture()
                        }
                    }
                }
                // Results that arrive after the capture is issued land here and do nothing, so one
                // sequence triggers only one captureStillPicture.
                STATE_PICTURE_TAKEN -> {

                }
            }
        }

        private fun checkFocusLock(result: CaptureResult) {
            val afState = result.get(CaptureResult.CONTROL_AF_STATE)
            val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
            Logger2.info("afState: $afState, aeState: $aeState")
            when {
                // This branch covers the back camera with flash available, flashMode above 0 and a
                // reported AE state. Only a locked AF state moves on; any other AF state waits for
                // the next result.
                cameraDirection == CameraContract.CameraSettings.backCamera && flashSupported && flashMode > 0 && aeState != null ->
                    // back camera and flash supported
                    if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                            afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                        if (aeState == CaptureRequest.CONTROL_AE_STATE_CONVERGED) {
                            state = STATE_PICTURE_TAKEN
                            captureStillPicture()
                        } else {
                            runPrecaptureSequence()
                        }
                    }
                // With no AF state reported, focus cannot be waited on, so capture starts at once.
                afState == null -> {
                    state = STATE_PICTURE_TAKEN
                    captureStillPicture()
                }
                // Here, unlike the flash branch, passive-focused and inactive AF states are also
                // accepted.
                afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                        afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED ||
                        afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED ||
                        afState == CaptureResult.CONTROL_AF_STATE_INACTIVE -> {
                    // aeState could be null
                    if (aeState == null ||
                        aeState == CaptureRequest.CONTROL_AE_STATE_CONVERGED) {
                        state = STATE_PICTURE_TAKEN
                        captureStillPicture()
                    } else {
                        runPrecaptureSequence()
                    }
                }
                cameraDirection == CameraContract.CameraSettings.frontCamera &&
                        afState == CaptureRequest.CONTROL_AF_STATE_INACTIVE -> {
                        state = STATE_PICTURE_TAKEN
                        captureStillPicture()
                }
                else -> {
                    // CONTROL_AF_STATE_PASSIVE_SCAN and CONTROL_AF_STATE_ACTIVE_SCAN
                }
            }
        }
    }

    /**
     * [CameraDevice.StateCallback] is called when [CameraDevice] changes its state.
     */
    private val stateCallback = object : CameraDevice.StateCallback() {

        override fun onOpened(camera: CameraDevice) {
            // Releases the permit acquired in openCamera.
            cameraOpenCloseLock.release()
            cameraDevice = camera
            // cameraDevice must be set first, because the session setup reads it.
            createCameraPreviewSession()
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onDisconnected(camera: CameraDevice) {
            cameraOpenCloseLock.release()
            camera.close()
            cameraDevice = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            // onDisconnected also releases the open lock, so an error frees it the same way.
            onDisconnected(camera)
            cameraDevice?.close()
        }

    }

    /**
     * A [Semaphore] that guards opening and closing the camera.
     */
    private val cameraOpenCloseLock = Semaphore(1)

    private var state = STATE_PREVIEW

    /**
     * A nested, not inner, class, so it cannot read or change controller state; it only logs.
     */
    class PictureCaptureCallback : CameraCaptureSession.CaptureCallback() {

        override fun onCaptureCompleted(session: CameraCaptureSession,
                                         request: CaptureRequest,
                                         result: TotalCaptureResult) {
            Logger2.info("onCaptureCompleted")
        }

    }

    /**
     * Returns true when the display's long axis lies across the sensor's. For example, ROTATION_0
     * with a sensor at 90 or 270 is swapped. An unexpected rotation value is logged and treated as
     * not swapped.
     */
    private fun isSwappedDimensions(rotation: Int): Boolean {
        when (rotation) {
            Surface.ROTATION_0,
            Surface.ROTATION_180 -> if (sensorOrientation == 90 || sensorOrientation == 270) {
                return true
            }
            Surface.ROTATION_90,
            Surface.ROTATION_270 -> if (sensorOrientation == 0 || sensorOrientation == 180) {
                return true
            }
            else -> {
                Logger2.info("Display rotation is invalid: $rotation")
            }
        }
        return false
    }

    /**
     * Capture a still picture. This method should be called when we get a response in
     * [.captureCallback] from both [.lockFocus].
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun captureStillPicture() {
        try {
            if (cameraDevice == null) {
                Logger2.error("cameraDevice is null")
                return
            }
            Logger2.info("captureStillPicture")
            // This is the CaptureRequest.Builder that we use to take a picture.
            val rotation = cameraView.activity.windowManager.defaultDisplay.rotation
            // flashModes holds one mode per camera and is indexed by cameraDirection, so switching
            // cameras restores each camera's own setting.
            flashMode = flashModes[cameraDirection]
            // JPEG orientation is (ORIENTATIONS[rotation] + sensorOrientation + 270) % 360. For
            // example, ROTATION_0 with a sensor at 90 gives (90 + 90 + 270) % 360 = 90.
            // ROTATION_90 with the same sensor gives (0 + 90 + 270) % 360 = 0.
            val captureBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)?.apply {
                imageReader?.surface?.let { addTarget(it) }
                set(CaptureRequest.JPEG_QUALITY, 100.toByte())
                set(CaptureRequest.JPEG_ORIENTATION,
                        (ORIENTATIONS.get(rotation) + sensorOrientation + 270) % 360)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                applyFlashMode(this, flashMode)
            }
            // Listen to the capture result.
            val captureCallback = PictureCaptureCallback()
            captureBuilder?.let { captureSession?.capture(it.build(), captureCallback, null) }
        } catch (e: CameraAccessException) {
            Logger2.error(e.toString())
        }
    }

    /**
     * Closes the current [CameraDevice].
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun closeCamera() {
        Logger2.info("closeCamera")
        try {
            // Blocks while an open is in flight, because openCamera holds the single permit until
            // onOpened, onDisconnected or onError. Resources close in order: session, then device,
            // then reader.
            cameraOpenCloseLock.acquire()
            captureSession?.close()
            captureSession = null
            cameraDevice?.close()
            cameraDevice = null
            imageReader?.close()
            imageReader = null
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        } finally {
            cameraOpenCloseLock.release()
        }
    }

    /**
     * Creates a new [CameraCaptureSession] for camera preview.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun createCameraPreviewSession() {
        try {
            val texture = cameraView.textureView.surfaceTexture
            // We configure the size of default buffer to be the size of camera preview we want.
            texture!!.setDefaultBufferSize(previewSize.width, previewSize.height)
            // This is the output Surface we need to start preview.
            val surface = Surface(texture)
            // We set up a CaptureRequest.Builder with the output Surface.
            previewRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            // The session below is configured with this surface and the ImageReader surface.
            // Capture requests may target only surfaces configured in their session, so still
            // captures can reach the reader.
            previewRequestBuilder.addTarget(surface)
            // Here, we create a CameraCaptureSession for camera preview.
            cameraDevice?.createCaptureSession(Arrays.asList(surface, imageReader?.surface),
                    object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                            // When the session is ready, we start displaying the preview.
                            captureSession = cameraCaptureSession
                            // captureSession must be assigned before startPreview, which submits
                            // through it.
                            startPreview()
                        }

                        override fun onConfigureFailed(
                                cameraCaptureSession: CameraCaptureSession) {
                            Toast.makeText(context, "Configuration Failed", Toast.LENGTH_SHORT).show()
                        }

                    }, null)
        } catch (e: CameraAccessException) {
            Logger2.error(e.toString())
        }

    }

    /**
     * Chooses the output size whose height/width ratio is close to `width / height` and whose
     * width is closest to [width]; falls back to the closest width alone.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun chooseSizeByAspect(width: Int, height: Int, outputSizes: Array<Size>?): Size? {
        var result: Size? = null
        val aspectRatio: Double = width.toDouble() / height.toDouble()
        var smallestDistance = Double.MAX_VALUE
        if (outputSizes == null) {
            Logger2.error("Camera preview sizes is null")
            return result
        }
        for (size: Size in outputSizes) {
            val ratio: Double = size.height.toDouble() / size.width.toDouble()
            val difference = abs(ratio - aspectRatio)
            // find the smallest difference
            if (difference <= 0.1 && abs(size.width - width) < smallestDistance) {
                smallestDistance = abs(size.width - width).toDouble()
                result = size
            }
        }
        // Fallback: ignore the ratio and take the size whose width is closest to the requested
        // width. This returns null only when outputSizes is empty.
        if (result == null) {
            smallestDistance = Double.MAX_VALUE
            for (size: Size in outputSizes) {
                if (abs(size.width - width) < smallestDistance) {
                    smallestDistance = abs(size.width - width).toDouble()
                    result = size
                }
            }
        }
        return result
    }

    /**
     * choose optimum preview size by the aspect ratio.
     * @param outputSizes Available preview sizes.
     * @param aspectRatio The preferred height/width ratio.
     * @return Optimal preview size
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun chooseOptimalPreviewSize(outputSizes: Array<Size>?, aspectRatio: Double): Size? {
        var optimalSize: Size? = null
        val precision = 0.001
        val display = cameraView.activity.windowManager.defaultDisplay
        val displayOptimalSize = Point()
        display.getSize(displayOptimalSize)
        // Max preview width is 1080.
        val maxWidth = 1080
        // Smallest distance of width with the max preview width
        var smallestDistance = Double.MAX_VALUE
        // Preview widths are capped at the display width and at 1080. Because only widths at or
        // below the cap count, "closest" means the largest such width. For example, a 1440 display
        // with sizes 1920, 1440, 1080 and 720 picks 1080.
        displayOptimalSize.x = minOf(displayOptimalSize.x, maxWidth)
        Logger2.info("displaySize.y: ${displayOptimalSize.y}")
        if (outputSizes != null) {
            for (size: Size in outputSizes) {
                val ratio: Double = size.height.toDouble() / size.width.toDouble()
                val difference: Double = abs(ratio - aspectRatio)
                // find the smallest difference
                if (difference <= precision &&
                    size.width <= displayOptimalSize.x &&
                    abs(size.width - displayOptimalSize.x) < smallestDistance) {
                    smallestDistance = abs(size.width - displayOptimalSize.x).toDouble()
                    optimalSize = size
                }
            }
        }
        // The fallback drops the ratio test but still requires width ≤ cap, so it returns null
        // when every size is wider.
        if (optimalSize == null && outputSizes != null) {
            smallestDistance = Double.MAX_VALUE
            for (size: Size in outputSizes) {
                if (size.width <= displayOptimalSize.x &&
                    abs(size.width - displayOptimalSize.x) < smallestDistance) {
                    smallestDistance = abs(size.width - displayOptimalSize.x).toDouble()
                    optimalSize = size
                }
            }
        }
        return optimalSize
    }

    /**
     * It is considered to be precapture timeout if more than `precaptureTimeoutMs` passed since
     * the precapture sequence started.
     *
     * @return true if it is precapture timeout.
     */
    private fun isPrecaptureTimeout(): Boolean {
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the timeout.
        return (SystemClock.elapsedRealtime() - precaptureStartTime) > precaptureTimeoutMs
    }

    /**
     * Lock the focus as the first step for a still image capture.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun lockFocus() {
        Logger2.info("lockFocus")
        try {
            // This is how to tell the camera to lock focus.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_START)
            // Tell #captureCallback to wait for the lock.
            state = STATE_WAITING_LOCK
            // state is set before submitting, so the results of this request are already handled
            // as WAITING_LOCK. The trigger stays set in previewRequestBuilder until startPreview
            // resets it to idle.
            captureSession?.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            Logger2.error(e.toString())
        }

    }

    /**
     * Run the precapture sequence for capturing a still image. This method should be called when
     * we get a response in [.captureCallback] from [.lockFocus].
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun runPrecaptureSequence() {
        Logger2.info("runPrecaptureSequence")
        try {
            // This is how to tell the camera to trigger.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)
            // Tell #captureCallback to wait for the precapture sequence to be set.
            state = STATE_WAITING_PRECAPTURE
            // Submitted before the start time is recorded, so the timeout is measured from after
            // the submit call returns.
            captureSession?.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler)
            // record precapture start time
            recordPrecaptureStartTime()
        } catch (e: CameraAccessException) {
            Logger2.error(e.toString())
        }

    }

    /**
     * Save image bytes to [file] and notify the listener
     * @param bytes Image bytes.
     */
    internal fun saveImageBytes(bytes: ByteArray) {
        var output: FileOutputStream? = null

        try {
            // Every capture between two start() calls writes the same path, so a later picture
            // overwrites an earlier one.
            output = FileOutputStream(file).apply {
                write(bytes)
            }
            Logger2.info("save ${file.absolutePath}")
            listener?.onPictureTaken(file)
        } catch (e: Exception) {
            Logger2.error(e.toString())
        } finally {
            output?.close()
        }
    }

    /**
     * Runs on the background thread through onImageAvailableListener. With a null
     * backgroundHandler, the post is skipped and the image stays in the reader.
     */
    private fun processImage(reader: ImageReader) {
        // Takes only the newest buffered image; older ones are discarded. If none is available,
        // nothing is saved.
        val image = reader.acquireLatestImage() ?: return
        // A JPEG Image has a single plane, whose buffer holds the encoded file.
        val buffer = image.planes[0].buffer
        try {
            val bytes = ByteArray(buffer.capacity())
            buffer.get(bytes)
            saveImageBytes(bytes)
        } catch (e: FileNotFoundException) {
            Logger2.error(e.toString())
            return
        } catch (e: IOException) {
            Logger2.error(e.toString())
            return
        }
        image.close()
    }

    /**
     * Sets up member variables related to camera.
     *
     * @param width  The width of available size for camera preview
     * @param height The height of available size for camera preview
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun setUpCameraOutputs(width: Int, height: Int) {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

        try {
            // The camera is chosen by its position in cameraIdList, not by lens facing.
            val cameraIds = manager.cameraIdList
            if (cameraDirection >= cameraIds.size) {
                cameraDirection = 0
            }
            cameraId = cameraIds[cameraDirection]
            val characteristics: CameraCharacteristics = manager.getCameraCharacteristics(cameraId)
            val map: StreamConfigurationMap? = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val jpegSizes = map?.getOutputSizes(ImageFormat.JPEG)
            Logger2.info("jpegSizes: " + jpegSizes)

            // Used when jpegSizes is null or empty.
            var sizeToSave = Size(640, 480)

            // Display height is passed as the width argument and display width as the height, so
            // the target ratio is heightPixels / widthPixels. If no size is chosen, the 640x480
            // default stays.
            chooseSizeByAspect(context.resources.displayMetrics.heightPixels, context.resources.displayMetrics.widthPixels, jpegSizes)?.let {
                sizeToSave = it
                Logger2.info("heightPixels: " + context.resources.displayMetrics.heightPixels + ", widthPixels: " + context.resources.displayMetrics.widthPixels)
            }

            // We use an ImageReader to get a JPEG from CameraDevice.
            val maxImages = 5
            // JPEG frames at sizeToSave go to this reader. Up to 5 images may be held before older
            // ones must be released.
            imageReader = ImageReader.newInstance(sizeToSave.width, sizeToSave.height,
                    ImageFormat.JPEG, maxImages).apply {
                setOnImageAvailableListener(onImageAvailableListener, backgroundHandler)
            }

            // If the characteristic is absent, the previous value is kept, starting at 0.
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: sensorOrientation

            // Find out if we need to swap dimension to get the preview size relative to sensor
            // coordinate.
            val displayRotation = cameraView.activity.windowManager.defaultDisplay.rotation
            // The target is width/height, or height/width when the display and sensor axes are
            // swapped. For example, a 4000x3000 JPEG size that is swapped gives 0.75, which a
            // 1440x1080 preview matches within the 0.001 precision.
            val aspectRatio = if (!isSwappedDimensions(displayRotation)) {
                sizeToSave.width.toDouble() / sizeToSave.height.toDouble()
            } else {
                sizeToSave.height.toDouble() / sizeToSave.width.toDouble()
            }

            val previewSizes = map?.getOutputSizes(SurfaceTexture::class.java)

            // previewSize is assigned only when a size is found. createCameraPreviewSession and
            // configureTransform read it.
            chooseOptimalPreviewSize(previewSizes, aspectRatio)?.let {
                previewSize = it
                Logger2.info("sizeToSave: $sizeToSave, previewSize: $previewSize")
            }

            // A null characteristic counts as no flash.
            flashSupported = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        } catch (e: CameraAccessException) {
            Logger2.error(e.toString())
        } catch (e: NullPointerException) {
            Logger2.error(e.toString())
        }

    }

    /**
     * Setup the [CaptureRequest.Builder] for flash
     * @param requestBuilder [CaptureRequest.Builder]
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun applyFlashMode(requestBuilder: CaptureRequest.Builder, flashMode: Int) {
        if (flashMode == CameraContract.CameraSettings.flashAuto) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
            // manual setup sensor sensitivity and exposure time to default value
            requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE)
            // Clearing these returns sensitivity and exposure time to auto-exposure control. Flash
            // off leaves them as they are, and an unknown mode changes nothing.
            requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, null)
            requestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, null)
        } else if (flashMode == CameraContract.CameraSettings.flashOn) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH)
            // manual setup sensor sensitivity and exposure time to default value
            requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE)
            requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, null)
            requestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, null)
        } else if (flashMode == CameraContract.CameraSettings.flashOff) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
            requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
        }
    }

    /**
     * Starts a background thread and its [Handler].
     */
    fun startBackgroundThread() {
        // Must run before openCamera, because the camera callbacks and the ImageReader listener
        // are bound to backgroundHandler.
        backgroundThread = HandlerThread(CameraController::class.java.simpleName).also {
            it.start()
            backgroundHandler = Handler(it.looper)
        }
    }

    private fun recordPrecaptureStartTime() {
        precaptureStartTime = SystemClock.elapsedRealtime()
    }

    /**
     * Start camera preview.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun startPreview() {
        // Also re-run by toggleFlash to push a new flash mode into the repeating request.
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_IDLE)
        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE)
        // Enable/disable flash by flash mode.
        flashMode = flashModes[cameraDirection]
        applyFlashMode(previewRequestBuilder, flashMode)
        try {
            previewRequest = previewRequestBuilder.build()
            captureSession?.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler)
        } catch (e: Exception) {
            Logger2.error(e.toString())
        }

    }

    // region CameraControl

    /**
     * Toggle flash mode.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun toggleFlash() {
        if (cameraDirection == CameraContract.CameraSettings.backCamera) {
            // flashMode cycles 0, 1, 2, and only for the back camera. It is stored in flashModes
            // before startPreview, because startPreview reloads flashMode from that array.
            flashMode = (flashMode + 1) % 3
            Logger2.info("toggleFlash, flashMode: $flashMode")
            flashModes[cameraDirection] = flashMode

            // Without flash hardware the mode still changes and the listener is still told; only
            // the preview request is left unchanged.
            if (flashSupported) {
                startPreview()
            }

            listener?.onFlashModeChanged(flashMode)
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    override fun stop() {
        // The camera is closed before the thread quits, because its callbacks run on
        // backgroundHandler. quitSafely lets messages already due run first, so queued image saves
        // finish before join returns.
        closeCamera()

        backgroundThread?.quitSafely()
        try {
            backgroundThread?.join()
            backgroundThread = null
            backgroundHandler = null
        } catch (e: InterruptedException) {
            Logger2.error(e.toString())
        }
    }

    /**
     * Configures the transform matrix of the preview texture view for the current display rotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun configureTransform(viewWidth: Int, viewHeight: Int) {
        val rotation = cameraView.activity.windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        val bufferRect = RectF(0f, 0f, previewSize.width.toFloat(), previewSize.height.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            // The larger scale makes the preview fill the view, cropping any overflow.
            val scale = maxOf(viewHeight.toFloat() / previewSize.height,
                    viewWidth.toFloat() / previewSize.width)
            matrix.postScale(scale, scale, centerX, centerY)
            // 90 * (rotation - 2) gives -90 for ROTATION_90 and 90 for ROTATION_270.
            matrix.postRotate((90 * (rotation - 2)).toFloat(), centerX, centerY)
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180f, centerX, centerY)
        }
        cameraView.textureView.setTransform(matrix)
    }

    /**
     * Initiate a still image capture.
     */
    override fun takePicture() {
        Logger2.info("takePicture")
        lockFocus()
    }

    /**
     * Switch between the two cameras.
     */
    override fun switchCamera() {
        // cameraDirection alternates between 0 and 1. closeCamera runs before openCamera so the
        // single open permit is free.
        cameraDirection = (cameraDirection + 1) % 2
        Logger2.info("switchCamera, cameraDirection: $cameraDirection")
        closeCamera()
        openCamera(cameraView.textureView.width, cameraView.textureView.height)
        flashMode = flashModes[cameraDirection]
        listener?.onFlashModeChanged(flashMode)
    }

    /**
     * Tries to open a [CameraDevice]. The result is listened by `stateCallback`.
     */
    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun openCamera(width: Int, height: Int) {
        Logger2.info("openCamera")
        // Must run before configureTransform, which reads previewSize, and before
        // manager.openCamera, which needs cameraId.
        setUpCameraOutputs(width, height)
        configureTransform(width, height)
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // The permit taken here is released by a stateCallback method, not in this function.
            // Waiting longer than 2500 ms throws.
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.")
            }
            manager.openCamera(cameraId, stateCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            Logger2.error(e.toString())
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera opening.", e)
        }

    }

    /**
     * Start CameraController.
     * Create a file for storage captured image, then start background thread.
     */
    override fun start() {
        // create a file for storage captured image
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(java.util.Date())
        // Each start() chooses a new name with one-second resolution; two starts within the same
        // second reuse the name.
        file = File(
            if (customFilePath.isEmpty())
                "${FileUtils.getImageDirectory().path}${File.separator}${timeStamp}.jpg"
            else
                "${customFilePath}${File.separator}${timeStamp}.jpg")
        // start background thread
        startBackgroundThread()
    }

    // endregion CameraControl

    companion object {

        /**
         * Conversion from screen rotation to JPEG orientation.
         */
        val ORIENTATIONS = SparseIntArray().apply {
            append(Surface.ROTATION_0, 90)
            append(Surface.ROTATION_90, 0)
            append(Surface.ROTATION_180, 270)
            append(Surface.ROTATION_270, 180)
        }

        const val STATE_PREVIEW = 0
        const val STATE_WAITING_LOCK = 1
        const val STATE_WAITING_PRECAPTURE = 2
        const val STATE_WAITING_NON_PRECAPTURE = 3
        const val STATE_PICTURE_TAKEN = 4
    }

}
