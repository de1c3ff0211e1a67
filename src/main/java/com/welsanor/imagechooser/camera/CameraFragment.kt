/*
 * Shows the camera preview on an AutoFitTextureView and forwards surface and lifecycle events to
 * its presenter. On resume it starts the presenter and opens the camera at once if the surface
 * already exists; otherwise it waits for onSurfaceTextureAvailable. A size change asks the
 * presenter to reconfigure the transform, and onPause stops the presenter.
 */
package com.welsanor.imagechooser.camera

import android.app.Activity
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.welsanor.imagechooser.R
import unnamed.CameraView

class CameraFragment : Fragment(), CameraView {

    private lateinit var textureView: AutoFitTextureView
    var presenter: CameraLollipopContract.Presenter? = null
    var surfaceListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(
            surface: SurfaceTexture,
            width: Int,
            height: Int
        ) {
            presenter?.openCamera(width, height)
        }

        override fun onSurfaceTextureSizeChanged(
            surface: SurfaceTexture,
            width: Int,
            height: Int
        ) {
            presenter?.configureTransform(width, height)
        }

        // Returning true lets the TextureView release the SurfaceTexture itself after destruction.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            return true
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

        }
    }

    override fun onPause() {
        presenter?.stop()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter?.start()
        // When the fragment returns from the background the surface is usually still available, so
        // the camera opens here. On first display it is not yet available, and the listener opens
        // it instead.
        if (textureView.isAvailable) {
            presenter?.openCamera(textureView.width, textureView.height)
        } else {
            textureView.surfaceTextureListener = surfaceListener
        }
    }

    override fun getTextureView() = textureView

    override fun setPresenter(presenter: CameraContract.Presenter) {
        // The presenter must also implement CameraLollipopContract.Presenter; otherwise this cast
        // throws ClassCastException.
        this.presenter = presenter as CameraLollipopContract.Presenter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view exists here because onCreateView has already run, and textureView has to be set
        // before onResume reads it.
        textureView = view?.findViewById<AutoFitTextureView>(R.id.tvTextureView) as AutoFitTextureView
        textureView.surfaceTextureListener = surfaceListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_camera_lollipop, container, false)
}
