package unnamed

import android.content.Context
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.MessageDetails

/**
 * How a replied-to attachment is previewed: the text shown in place of its body, the small
 * kind icon, the local image path (pictures) and the file tile's icon and background (other files).
 */
data class AttachmentPreview(
        val description: String,
        val iconRes: Int,
        val imageUri: String?,
        val thumbnailRes: Int,
        val backgroundRes: Int)

class AttachmentPreviews {
    companion object {
        /** The preview of the message's attachment, or null when it has none. */
        fun from(context: Context, details: MessageDetails): AttachmentPreview? {
            val attachment = details.attachment ?: return null
            val incoming = details.message.isIncoming
            val file = attachment.getFile(incoming)
            if (attachment.isImage) {
                return AttachmentPreview(context.getString(R.string.photo), R.drawable.ic_photo_reply,
                        if (file.exists()) file.path else null, 0, 0)
            }
            if (attachment.isAudio) {
                // The clip length once it is on the device, else the kind of attachment.
                val duration = if (file.exists()) FileUtils.getAudioDuration(context, file) else null
                return AttachmentPreview(if (duration.isNullOrEmpty()) attachment.getAttachmentDisplayText(context) else duration,
                        R.drawable.ic_audio_reply, null, 0, 0)
            }
            val background = when (FileUtils.getFileType(attachment.name)) {
                FileUtils.TYPE_AUDIO -> R.drawable.circle_attachment_audio_bg
                FileUtils.TYPE_VIDEO -> R.drawable.circle_attachment_video_bg
                FileUtils.TYPE_TEXT -> R.drawable.circle_attachment_text_bg
                FileUtils.TYPE_PDF -> R.drawable.circle_attachment_pdf_bg
                else -> R.drawable.circle_attachment_binary_bg
            }
            return AttachmentPreview(attachment.name, R.drawable.ic_file_reply, null,
                    FileIconResolver.getFileIcon(attachment.name), background)
        }
    }
}
