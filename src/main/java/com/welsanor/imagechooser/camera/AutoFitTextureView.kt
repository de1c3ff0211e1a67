package com.welsanor.imagechooser.camera

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

/**
 * The texture the camera preview is drawn on (inflated from fragment_camera_lollipop); the
 * controller fits the preview to it with a transform.
 */
class AutoFitTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : TextureView(context, attrs, defStyle)
