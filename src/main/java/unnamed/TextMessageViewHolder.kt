/*
 * The shared row is bound first, then the picture frame is filled. A location shows a placeholder
 * image, with its latitude and longitude as the body. An attachment loads its file from the device
 * with Picasso, cropped to fit the frame. If the file is not there yet, a file icon shows and a
 * download is offered unless the message is still pending.
 */
package unnamed

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.MessageDetails

/**
 * A message row with a picture: a shared location (shown with the location icon and its
 * coordinates) or an image attachment (its file, once on the device, with any caption).
 */
class TextMessageViewHolder(private val context: Context, view: View, enabled: Boolean, messageViewModel: MessageViewModel)
    : MessageViewHolder(context, view, enabled, messageViewModel) {

    private val filePictureFrame = view.findViewById<FrameLayout>(R.id.flFilePicture)
    private val filePicture = view.findViewById<ImageView>(R.id.ivFilePicture)

    override fun bind(messageDetails: MessageDetails) {
        super.bind(messageDetails)
        val location = messageDetails.location
        val attachment = messageDetails.attachment
        // The frame is made visible even when a message has neither a location nor an attachment.
        filePictureFrame?.visibility = View.VISIBLE
        if (location != null) {
            filePicture?.setImageResource(R.drawable.img_placeholder)
            showBody(location.latitude + ", " + location.longitude)
        } else if (attachment != null) {
            val file = attachment.getFile(incoming)
            if (file.exists() && filePicture != null) {
                Picasso.with(context).load(file).fit().centerCrop().into(filePicture)
                setProgressVisible(false)
            } else {
                filePicture?.setImageResource(R.drawable.messaging_icon_05)
                setDownloadVisible(!isPendingMessage())
            }
            val body = messageDetails.message.body
            // An empty body, or the literal "[attachment]", is not shown as a caption.
            if (body.isNotEmpty() && body != "[attachment]") {
                showBody(body)
            }
        }
    }
}
