/*
 * Binds one attachment message into a chat row, choosing between an audio form (wave image and
 * duration text) and a file form (type icon, name and size). bind stores the attachment and shows
 * the body text unless it is a placeholder. It sends audio that exists locally and has a readable
 * duration to showAudio, and everything else to showAttachment, which draws the file form through
 * showFile. Download and progress indicators depend on whether the file exists for the row's
 * direction and whether the message is pending. animateAudioWave is called from outside and works
 * on the wave view's background.
 */
package unnamed

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.Attachment
import com.welsanor.messaging.v2.data.MessageDetails
import androidx.core.content.ContextCompat

class AttachmentViewHolder(context: Context, view: View, incoming: Boolean, messageViewModel: MessageViewModel)
    : MessageViewHolder(context, view, incoming, messageViewModel) {

    private val fileView = view.findViewById<View>(R.id.llFile)
    private val audioContainer = view.findViewById<LinearLayout>(R.id.parentLayout)
    private val filePictureFrame = view.findViewById<FrameLayout>(R.id.flFilePicture)
    private val filePicture = view.findViewById<ImageView>(R.id.ivFilePicture)
    private val audioWave = view.findViewById<ImageView>(R.id.ivAudioWave)
    private val audioNameText = view.findViewById<TextView>(R.id.tvAudioName)
    private val fileNameText = view.findViewById<TextView>(R.id.tvFileName)
    private val fileSizeText = view.findViewById<TextView>(R.id.tvFileSize)
    /**
     * Set on each bind and read by isAttachmentDownloaded; null before bind runs or when the
     * message carries no attachment.
     */
    private var attachment: Attachment? = null
    private val context: Context = context

    /**
     * The file container is made visible once, at construction; the emoji font is applied to the
     * three texts only when DeviceFeatures reports a tablet.
     */
    init {
        fileView.visibility = View.VISIBLE
        if (DeviceFeatures.isTablet()) {
            ViewUtils.setEmojiFont(audioNameText, context)
            ViewUtils.setEmojiFont(fileNameText, context)
            ViewUtils.setEmojiFont(fileSizeText, context)
        }
    }

    /**
     * Switches the row to the audio form: wave and duration shown, file name, size and icon frame
     * hidden, with the audio background and padding applied.
     */
    private fun showAudio(audioDuration: String) {
        ViewUtils.show(audioWave)
        ViewUtils.show(audioNameText)
        ViewUtils.hide(fileSizeText)
        ViewUtils.hide(fileNameText)
        ViewUtils.hide(filePictureFrame)

        audioNameText.setTextColor(ContextCompat.getColor(context, R.color.seven_five_percent_transparent_black))
        audioNameText.text = audioDuration
        audioContainer.background = ContextCompat.getDrawable(context, R.drawable.audio_message_bg)
        // Converts 5 dp to pixels for the current display; toInt truncates, so at density 1.5 the
        // padding is 7 px and at 2.0 it is 10 px.
        val dp = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5f, context.resources.displayMetrics
        ).toInt()
        audioContainer.setPadding(dp, dp, dp, dp)
    }

    /**
     * Fills the file form and hides the duration text; name and size are black on incoming rows
     * and white on outgoing ones.
     */
    private fun showFile(attachment: Attachment) {
        fileSizeText.text = FileUtils.getFileSize(attachment.size)
        ImageLoader2.setTextColor(fileSizeText,
                if (incoming) ContextCompat.getColor(context, android.R.color.black)
                else ContextCompat.getColor(context, android.R.color.white))

        fileNameText.text = attachment.name
        ImageLoader2.setTextColor(fileNameText,
                if (incoming) ContextCompat.getColor(context, android.R.color.black)
                else ContextCompat.getColor(context, android.R.color.white))

        ViewUtils.show(fileNameText)
        ViewUtils.show(fileSizeText)
        ViewUtils.hide(audioNameText)

        val fileType = FileUtils.getFileType(attachment.name)

        val fileIconId: Int
        val filePictureBackgroundId: Int
        // Maps the numeric type from FileUtils.getFileType to an icon and a matching rounded
        // background: 0 audio, 1 video, 2 text, 3 pdf, and any other value the binary pair.
        when (fileType) {
            2 -> {
                fileIconId = R.drawable.ic_attachment_text
                filePictureBackgroundId = R.drawable.rounded_attachment_text_bg
            }
            3 -> {
                fileIconId = R.drawable.ic_attachment_pdf
                filePictureBackgroundId = R.drawable.rounded_attachment_pdf_bg
            }
            0 -> {
                Logger2.info("file is attachment audio")
                fileIconId = R.drawable.ic_attachment_audio
                filePictureBackgroundId = R.drawable.rounded_attachment_audio_bg
            }
            1 -> {
                fileIconId = R.drawable.ic_attachment_video
                filePictureBackgroundId = R.drawable.rounded_attachment_video_bg
            }
            else -> {
                fileIconId = R.drawable.ic_attachment_binary
                filePictureBackgroundId = R.drawable.rounded_attachment_binary_bg
            }
        }
        filePicture.setImageDrawable(ContextCompat.getDrawable(context, fileIconId))
        // Undoes what showAudio did to the icon frame and wave, so a holder earlier bound as audio
        // shows the file form correctly.
        filePictureFrame.visibility = View.VISIBLE
        audioWave.visibility = View.GONE
        filePictureFrame.background = (ContextCompat.getDrawable(context, filePictureBackgroundId))
        audioContainer.background = ContextCompat.getDrawable(context, R.drawable.audio_message_bg)
    }

    private fun showAttachment(attachment: Attachment) {
        showFile(attachment)
        // Download is offered only when the file is missing and the message is not pending; `and`
        // evaluates both sides. Progress is hidden once the file exists and left as it is
        // otherwise.
        setDownloadVisible(!attachment.exists(incoming) and !isPendingMessage())
        if (attachment.exists(incoming))
            setProgressVisible(false)
    }

    // 0 starts the wave animation, 1 stops it and shows the static wave
    fun animateAudioWave(animationWave: Int) {
        val animationDrawable: AnimationDrawable
        when (animationWave) {
            0 -> {
                // A fresh animation drawable is loaded and started on every call with 0.
                audioWave.background = context.resources.getDrawable(R.drawable.audio_wave_src)
                animationDrawable = audioWave.background as AnimationDrawable
                animationDrawable.start()
            }
            1 -> {
                // Requires an earlier call with 0, since the cast throws if the background is not
                // an AnimationDrawable; the static wave image then replaces it.
                animationDrawable = audioWave.background as AnimationDrawable
                animationDrawable.stop()
                audioWave.background = context.resources.getDrawable(R.drawable.ic_audio_wave_three)
            }
        }
    }

    val isAttachmentDownloaded: Boolean
        get() {
            // False when no attachment has been bound.
            return attachment?.exists(incoming) ?: false
        }

    override fun bind(messageDetails: MessageDetails) {
        super.bind(messageDetails)
        attachment = messageDetails.attachment
        // Body text is shown only when it is non-empty and not one of the two placeholder strings,
        // so a message whose body is just "[audio clip]" shows the attachment alone.
        if (messageDetails.message.body.isNotEmpty() &&
                messageDetails.message.body != "[attachment]" &&
                messageDetails.message.body != "[audio clip]") {
            showBody(messageDetails.message.body)
        }

        if (attachment != null) {
            if (attachment!!.isAudio) {
                // The audio form is used only when the file exists locally; a missing file falls
                // back to the file form, where the download control can appear.
                if (attachment!!.exists(incoming)) {
                    val audioDuration = FileUtils.getAudioDuration(context, attachment!!.getFile(incoming))
                    Logger2.info("it.id: ${attachment!!.id}, audioDuration: $audioDuration")
                    // An empty duration string also falls back to the file form.
                    if (audioDuration!!.isNotEmpty()) {
                        showAudio(audioDuration)
                        setDownloadVisible(false)
                    } else {
                        showAttachment(attachment!!)
                    }
                } else {
                    showAttachment(attachment!!)
                }
                // Runs after either branch, so for audio the final progress and download state
                // depend only on pending status and file existence, overriding what the branches
                // set.
                setProgressVisible(isPendingMessage())
                setDownloadVisible(!attachment!!.exists(incoming) and !isPendingMessage())
            } else {
                showAttachment(attachment!!)
            }
        }
        // Reply rows holding a non-audio attachment give messageLayout wrap-content size, weight 1
        // and centred gravity.
        if (messageDetails.replyMessage != null && attachment != null && !attachment!!.isAudio) {
            val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.weight = 1F
            lp.gravity = Gravity.CENTER
            messageLayout.layoutParams = lp
        }
    }
}
