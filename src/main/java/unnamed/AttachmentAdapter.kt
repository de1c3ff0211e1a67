/*
 * Shows one tile per message in a RecyclerView. Image attachments load as cropped thumbnails
 * through ImageLoader. Anything else shows a file card with a name, a readable size and a
 * background tinted by file type. The adapter reads the `messages` list for both binding and the
 * item count. Taps go to the listener set by setOnItemClickListener.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.MessageDetails
import androidx.core.content.ContextCompat

class AttachmentAdapter(
        private val context: Context, private val imageLoader: ImageLoader,
        messageWithAttachment: List<MessageDetails>) : RecyclerView
        .Adapter<AttachmentAdapter.AttachmentViewHolder>() {
    // Must be set before any row is tapped; the click handler reads it without a check and throws
    // if it was never assigned.
    private lateinit var clickListener: OnItemClickListener
    // Binding and item count read this list; a new list is shown after notifyDataSetChanged.
    var messages: List<MessageDetails>
    private val inflater: LayoutInflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    init {
        messages = messageWithAttachment
    }

    override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
        val messageDetails = messages[position]
        holder.thumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
        val attachment = messageDetails.attachment

        // Only a non-null attachment flagged as an image gets a thumbnail; a null attachment falls
        // through to the file-card branch.
        if (attachment != null && attachment.isImage) {
            holder.thumbnail.visibility = View.VISIBLE
            holder.fileLayout.visibility = View.GONE
            val file = attachment.getFile(messageDetails.message.isIncoming)
            // A missing local file passes a null path to the loader instead of skipping the load.
            val path = if (file != null) file.path else null
            imageLoader.load(path, holder.thumbnail, 200)
        } else {
            // INVISIBLE rather than GONE keeps the thumbnail's space in the layout, so file tiles
            // size like image tiles.
            holder.thumbnail.visibility = View.INVISIBLE
            holder.fileLayout.visibility = View.VISIBLE

            // With no attachment, the name is empty, the tint comes from FileTypeColors for an
            // empty name, and the size shows as 0 bytes.
            val name = attachment?.name ?: ""
            ImageLoader2.setBackgroundTint(holder.fileLayout, ContextCompat.getColor(context, FileTypeColors.forName(name)))
            holder.nameView.text = name
            holder.sizeView.text = FileUtils.getFileSize(
                    attachment?.size ?: 0L
            )
        }

        // The listener captures the position at bind time, so a tap reports the index this row had
        // when it was last bound.
        holder.root.setOnClickListener { clickListener.onItemClick(it, position) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder {
        val view = inflater.inflate(R.layout.item_layout_attachment_list, parent, false)
        return AttachmentViewHolder(view)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        clickListener = listener
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    inner class AttachmentViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.ivThumbnail)
        val nameView: TextView = itemView.findViewById(R.id.tv_name)
        val sizeView: TextView = itemView.findViewById(R.id.tv_size)
        val fileLayout: FrameLayout = itemView.findViewById(R.id.fl_file)
        val root: FrameLayout = itemView.findViewById(R.id.root)
    }
}
