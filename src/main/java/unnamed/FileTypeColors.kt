package unnamed

import androidx.annotation.ColorRes
import com.welsanor.messaging.R

/**
 * The colour of a file's tile by its type (from the file name): audio, video, text, PDF, other.
 */
object FileTypeColors {

    @JvmStatic
    @ColorRes
    fun forName(fileName: String?): Int = when (FileUtils.getFileType(fileName)) {
        FileUtils.TYPE_AUDIO -> R.color.attachment_audio
        FileUtils.TYPE_VIDEO -> R.color.attachment_video
        FileUtils.TYPE_TEXT -> R.color.attachment_text
        FileUtils.TYPE_PDF -> R.color.attachment_pdf
        else -> R.color.attachment_binary
    }
}
