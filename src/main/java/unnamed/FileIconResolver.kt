package unnamed

import androidx.annotation.DrawableRes
import com.welsanor.messaging.R

/**
 * The icon of a file by its type (from the file name): audio, video, text, PDF, other.
 */
object FileIconResolver {

    @JvmStatic
    @DrawableRes
    fun getFileIcon(fileName: String?): Int = when (FileUtils.getFileType(fileName)) {
        FileUtils.TYPE_AUDIO -> R.drawable.ic_attachment_audio
        FileUtils.TYPE_VIDEO -> R.drawable.ic_attachment_video
        FileUtils.TYPE_TEXT -> R.drawable.ic_attachment_text
        FileUtils.TYPE_PDF -> R.drawable.ic_attachment_pdf
        else -> R.drawable.ic_attachment_binary
    }
}
