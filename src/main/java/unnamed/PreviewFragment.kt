package unnamed

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.github.chrisbanes.photoview.PhotoView
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One page of the image preview: the picture at its path, zoomable. Rotating or cropping it edits
 * the picture's working copy (see [ImageFileManager]), which the page then shows.
 */
class PreviewFragment : Fragment() {

    private val path: String by lazy { requireArguments().getString(ARG_PATH) ?: "" }
    private var imageView: PhotoView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = PhotoView(requireContext()).also { imageView = it }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showImage()
    }

    override fun onDestroyView() {
        imageView = null
        super.onDestroyView()
    }

    /** Turns the picture a quarter turn clockwise. */
    fun rotateImage() {
        val file = ImageFileManager.getInstance().getFile(path) ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            if (withContext(Dispatchers.IO) { rotate(file) }) showImage()
        }
    }

    /**
     * The crop activity has written the cropped picture to cropUri (the working copy), or handed
     * it back in data as a bitmap, which then replaces the working copy.
     */
    fun setCropResult(data: Intent?, cropUri: Uri?) {
        if (cropUri == null) return
        val bitmap = data?.extras?.getParcelable<Bitmap>("data")
        val file = ImageFileManager.getInstance().getFile(path)
        if (bitmap != null && file != null) {
            viewLifecycleOwner.lifecycleScope.launch {
                if (withContext(Dispatchers.IO) { write(bitmap, file) }) showImage()
            }
        } else {
            showImage()
        }
    }

    // The working copy when there is one, else the picture itself; never from the memory cache, as
    // the file may have just been edited. At most screen-sized.
    private fun showImage() {
        val view = imageView ?: return
        val file = ImageFileManager.getInstance().findFile(path) ?: File(path)
        val metrics = resources.displayMetrics
        val size = maxOf(metrics.widthPixels, metrics.heightPixels)
        Picasso.with(requireContext()).load(file)
            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
            .resize(size, size).centerInside().onlyScaleDown()
            .into(view)
    }

    // The picture's pixels are turned by its EXIF orientation plus 90 degrees and written back
    // without EXIF, so every viewer shows the same turn.
    private fun rotate(file: File): Boolean {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, options)
        var sampleSize = 1
        while (maxOf(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) sampleSize *= 2
        val bitmap = BitmapFactory.decodeFile(file.path,
            BitmapFactory.Options().apply { inSampleSize = sampleSize }) ?: return false
        val degrees = try {
            when (ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: IOException) {
            0
        }
        val matrix = Matrix().apply { postRotate((degrees + 90).toFloat()) }
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        return write(rotated, file)
    }

    private fun write(bitmap: Bitmap, file: File): Boolean = try {
        val format = if (file.extension.equals("png", true)) Bitmap.CompressFormat.PNG
        else Bitmap.CompressFormat.JPEG
        FileOutputStream(file).use { bitmap.compress(format, 100, it) }
    } catch (e: IOException) {
        Logger2.error(e.toString())
        false
    }

    companion object {
        private const val ARG_PATH = "path"
        private const val MAX_SIDE = 4096

        fun newInstance(path: String): PreviewFragment = PreviewFragment().apply {
            arguments = Bundle().apply { putString(ARG_PATH, path) }
        }
    }
}
