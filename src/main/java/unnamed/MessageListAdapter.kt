/*
 * Shows a chat's messages in a RecyclerView, packing each row's direction, channel and content
 * kind into a three-digit view type that picks both the bubble layout and the holder class. A full
 * bind fills the holder, sets the date and number-type headers by comparing the row with the one
 * before it, and wires clicks to the listener. Partial binds carry a NotifyItemObject payload and
 * update download progress, audio waves or delivery receipts without a full bind. setListener must
 * be called before any click or payload-free bind reaches the listener.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.ListAdapter

import com.welsanor.messaging.R
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.database.MessageStatusDB
import com.welsanor.messaging.model.MessageState
import com.welsanor.messaging.v2.data.MessageDetails

class MessageListAdapter constructor(
    private val mContext: Context,
    private val groupMode: Boolean,
    private val mViewModel: MessageViewModel) : ListAdapter<MessageDetails, MessageViewHolder>(MessageDiffCallback())  {

    /**
     * Adapter position of the row chosen for delivery receipts, or -1 when none is chosen; set and
     * cleared only by type 3 payloads.
     */
    private var selectedPosition: Int = -1
    private var msgStatus: MessageStatusDB.Companion.MsgStatus? = null
    /**
     * lateinit, so a click handled before setListener throws UninitializedPropertyAccessException.
     */
    private lateinit var mListener: MessageActionListener
    private val inflater: LayoutInflater

    init {
        inflater = LayoutInflater.from(mContext)
    }

    fun setListener(listener: MessageActionListener) {
        this.mListener = listener
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        val message = getItem(position)
        if (message.message.messageId == "com.welsanor.frsipMobile;d7c2a329-d75b-3870-9df6-fbf724b7aee5-1624237327451-s2quae6q") {
            Logger2.log("here we go")
        }
        // Content code: 1 text, 2 location or image, 3 system message, 4 anything else; earlier
        // checks win, so a text message with a location still gets 1.
        val type = if (message.isTextMessage()) 1 else if (message.location != null) 2 else if (message.attachment?.isImage == true) 2 else if (message.systemMessage != null) 3 else 4
        val itemType = type + if (message.message.isSms) 20 else 10
        // Hundreds digit is direction and tens digit is channel, so an incoming SMS image gives 2
        // + 20 + 100 = 122 and an outgoing IM text gives 1 + 10 + 200 = 211.
        return itemType + (if (message.message.isIncoming) 100 else 200)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        // First digit 1 means incoming and selects a left-hand layout; second digit 1 means IM,
        // and anything else means SMS.
        val view: View = when (viewType.toString()[0]) {
            '1' -> when (viewType.toString()[1]) {
                '1' -> inflater.inflate(R.layout.messages_item_left_im, parent, false)
                else -> inflater.inflate(R.layout.messages_item_left_sms, parent, false)
            }
            else -> when (viewType.toString()[1]) {
                '1' -> inflater.inflate(R.layout.messages_item_right_im, parent, false)
                else -> inflater.inflate(R.layout.messages_item_right_sms, parent, false)
            }
        }

        // The third digit is the content code from getItemViewType, so code 2 (location or image)
        // gets TextMessageViewHolder and code 4 gets AttachmentViewHolder.
        return when (viewType.toString()[2] - '0') {
            1 ->  PlaceholderViewHolder(mContext, view, groupMode, mViewModel)
            2 ->  TextMessageViewHolder(mContext, view, groupMode, mViewModel)
            3 ->  SystemMessageViewHolder(mContext, view, groupMode, mViewModel)
            else -> AttachmentViewHolder(mContext, view, groupMode, mViewModel)
        }
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        if (position < 0) return

        val message = getItem(position)
        Logger2.log("here is the on bind message %s", message)

        holder.bind(message!!)
        // The date is shown on the first row or when the day differs from the previous row; the ||
        // short-circuits, so getItem(position - 1) is never reached at position 0.
        holder.setMessageTimeVisible(position == 0 || !AppUtils.isSameDay(message.message.dateTime, getItem(position - 1).message.dateTime))

        // In group mode only the first row shows the number type; otherwise it also reappears
        // wherever the conversation switches between SMS and IM.
        if (groupMode)
            holder.setNumberTypeVisible(position == 0)
        else
            holder.setNumberTypeVisible(position == 0 || message.message.isSms != getItem(position - 1).message.isSms)

        holder.bindSender(groupMode)

        //handle on message click callback
        holder.parentMessageLayout.setOnClickListener {
            if (message.message.state == MessageState.Failed.value)
                mListener.onRetryMessage(message.message.messageId)
            else if (Messaging.getInstance().attachmentMsgIdsInProgress.containsKey(message.message.messageId))
                return@setOnClickListener
            else when (holder) {
                is TextMessageViewHolder -> {
                    // In this holder a null location means the row is an image, matching content
                    // code 2.
                    if (holder.messageDetails.location == null)
                        mListener.onImageClicked(holder.adapterPosition)
                    else
                        mListener.onLocationClicked(holder.adapterPosition)
                }

                is AttachmentViewHolder -> {
                    // An attachment that has not been downloaded yet is handed to
                    // onAttachmentClicked; once downloaded, it opens as audio or as a document.
                    if (!holder.isAttachmentDownloaded)
                        mListener.onAttachmentClicked(holder.adapterPosition)
                    else
                        if (holder.messageDetails.attachment?.isAudio == true)
                            mListener.onAudioClicked(holder.adapterPosition)
                        else mListener.onDocumentClicked(holder.adapterPosition)
                }
            }
        }

        holder.parentMessageLayout.setOnLongClickListener {
            mListener.onItemLongClick(holder.bubbleLayout, holder.adapterPosition)
            // Returning true consumes the long press, so no click follows it.
            true
        }

        // bind has already run at this point, so the reply layout's visibility reflects the
        // current message.
        if (holder.replyLayout.visibility == View.VISIBLE) {
            holder.replyLayout.minimumWidth = 400
            holder.replyLayout.setOnClickListener {
                mListener.scrollToMessage(holder.messageDetails.message.replyMessageId)
            }
        }

        // Rows other than the selected one hide receipts, so a recycled holder never keeps
        // receipts from its previous message.
        if (selectedPosition == position && selectedPosition != -1) {
            if (msgStatus != null) {
                holder.bindStatus(msgStatus!!)
            }
        } else {
            holder.hideStatusReceipts()
        }
    }

    /**
     * Only the first payload is read and it must be a NotifyItemObject; an empty payload list
     * falls back to a full bind.
     */
    override fun onBindViewHolder(holder: MessageViewHolder, position: Int, payloads: MutableList<Any?>) {
        if (payloads.isNotEmpty()) {
            val notifyItemObject = payloads[0] as NotifyItemObject
            when (notifyItemObject.type) {
                1 -> {
                    Logger2.log("value: " + (notifyItemObject.value as Int))
                    // Values 0 to 100 are progress; anything else, such as 101 or -1, triggers a
                    // full bind instead.
                    if (notifyItemObject.value as Int in 0..100) {
                        holder.updateDownloadProgress(notifyItemObject.value as Int)
                    } else  {
                        onBindViewHolder(holder, position)
                    }
                }
                // Assumes the row is an AttachmentViewHolder; any other holder makes the cast
                // throw ClassCastException.
                2 -> (holder as AttachmentViewHolder).animateAudioWave(notifyItemObject.value as Int)
                3 -> {
                    // A non-null status moves the selection to this row and shows its receipts;
                    // null clears both fields and hides them here.
                    if (notifyItemObject.value != null) {
                        msgStatus = notifyItemObject.value as MessageStatusDB.Companion.MsgStatus
                        selectedPosition = holder.adapterPosition
                        holder.bindStatus(msgStatus!!)
                    } else {
                        selectedPosition = -1
                        msgStatus = null
                        holder.hideStatusReceipts()
                    }
                }
                else -> {
                }
            }

        } else
            onBindViewHolder(holder, position)
    }
}
