/*
 * Binds one chat message to a recycled list-row view. The constructor caches the row's subviews.
 * bind stores the message details and reads the message's direction. It then writes the time and
 * status line, shows the failed icon and tints the sender indicator. Last, it asks the view model
 * for the replied-to message and fills the reply preview. The other binders (sender, delivery
 * status, body, download progress) read the stored message and direction, so bind must run before
 * them. The two receipt views are looked up lazily and cached in fields.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.messaging.R;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.crosssite.DomainManager;
import com.welsanor.messaging.database.MessageStatusDB;
import com.welsanor.messaging.model.MessageState;
import com.welsanor.messaging.v2.data.Attachment;
import com.welsanor.messaging.v2.data.Message;
import com.welsanor.messaging.v2.data.MessageDetails;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.text.DateFormat;
import java.util.Date;
import androidx.core.content.ContextCompat;

public class MessageViewHolder extends RecyclerView.ViewHolder {
    /**
     * Source for the replied-to message's details, found by message id during bind.
     */
    public final MessageViewModel mViewModel;

    public final Context mContext;
    public final View mView;

    public final boolean enabled;

    public final TextView mMessageTimeIndicatorView;
    public final ImageView mFromIndicatorView;
    public final TextView mNumberTypeView;
    public final TextView mStatusIndicatorView;

    public final LinearLayout mProgressLayout;
    public final FrameLayout mDownloadFrame;

    /**
     * Null until hideStatusReceipts or bindStatus looks it up; stays null when the layout has no
     * such view, so every use checks for null.
     */
    public TextView mReceivedStatusIndicatorView;
    public TextView mReadStatusIndicatorView;

    public final View mTextLayout;

    public final ProgressBar mFileProgressBar;

    public final RelativeLayout mParentMessageLayout;
    public final View mReplyLayout;

    public Message mMessage;
    public MessageDetails mMessageDetails;

    public final LinearLayout mBlueBubbleLayout;
    public final LinearLayout mMessageLayout;

    /**
     * Set by bind; chooses colors and the status suffix in setDateText, showBody and bindSender.
     */
    public boolean incoming;

    /**
     * Filled by bindReply and read by the layout callback that bindReply posts.
     */
    public LinearLayout rlReplyRoot;
    /**
     * Medium date with short time in the default locale, used for the delivered-at and read-at
     * texts.
     */
    public final DateFormat dateFormat;

    public MessageViewHolder(Context context, View view, boolean enabled,
                             MessageViewModel viewModel) {
        super(view);

        mContext = context;
        mView = view;
        this.enabled = enabled;
        mViewModel = viewModel;

        mMessageTimeIndicatorView = view.findViewById(R.id.tvMessageTime);
        mNumberTypeView = view.findViewById(R.id.tvNumberType);
        mFromIndicatorView = view.findViewById(R.id.ivFromIndicator);
        mStatusIndicatorView = view.findViewById(R.id.tvMessageStatusIndicator);
        mProgressLayout = view.findViewById(R.id.llProgress);
        mDownloadFrame = view.findViewById(R.id.flDownload);
        mTextLayout = view.findViewById(R.id.llText);
        mFileProgressBar = view.findViewById(R.id.pbFileProgress);
        mParentMessageLayout = view.findViewById(R.id.llParentMessage);
        mReplyLayout = view.findViewById(R.id.rlReply);
        mBlueBubbleLayout = view.findViewById(R.id.llBubble);
        mMessageLayout = view.findViewById(R.id.llMessage);
        this.dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    }

    public final void setDownloadVisible(boolean visible) {
        mDownloadFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void setProgressVisible(boolean visible) {
        mProgressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final LinearLayout getBubbleLayout() {
        return mBlueBubbleLayout;
    }

    public final LinearLayout getMessageLayout() {
        return mMessageLayout;
    }

    public final Message getMessage2() {
        return mMessage;
    }

    public final MessageDetails getMessageDetails() {
        return mMessageDetails;
    }

    public final RelativeLayout getParentMessageLayout() {
        return mParentMessageLayout;
    }

    public final View getReplyLayout() {
        return mReplyLayout;
    }

    public final LinearLayout getReplyRoot() {
        return rlReplyRoot;
    }

    public final View getTextLayout() {
        return mTextLayout;
    }

    public final void hideStatusReceipts() {
        // Looked up only once per holder; afterwards the cached view is reused.
        if (mReceivedStatusIndicatorView == null) {
            mReceivedStatusIndicatorView = mView.findViewById(R.id.tvMessageStatusIndicatorReceived);
        }
        if (mReadStatusIndicatorView == null) {
            mReadStatusIndicatorView = mView.findViewById(R.id.tvMessageStatusIndicatorRead);
        }
        View receivedStatusIndicatorContainer = mReceivedStatusIndicatorView;
        if (receivedStatusIndicatorContainer != null) {
            receivedStatusIndicatorContainer.setVisibility(View.GONE);
        }
        View readStatusIndicatorContainer = mReadStatusIndicatorView;
        if (readStatusIndicatorContainer != null) {
            readStatusIndicatorContainer.setVisibility(View.GONE);
        }
    }

    public final void hideTextLayout() {
        mTextLayout.setVisibility(View.GONE);
    }

    public final void hideStatusIndicator() {
        mStatusIndicatorView.setVisibility(View.GONE);
    }

    public void bind(MessageDetails messageDetails) {
        // Details must be stored first, because the following steps read the message back through
        // them.
        setMessageDetails(messageDetails);
        setMessage(getMessageDetails().getMessage());
        boolean isIncoming = getMessage2().isIncoming();
        // The direction must be stored before setDateText, which picks its color and suffix from
        // it.
        incoming = isIncoming;
        setDateText(mStatusIndicatorView, getMessage2().getDateTime());
        // The failed icon shows only when the state equals the Failed value; every other state
        // hides it.
        setFailedStatusVisible(mMessageDetails.getMessage().getState() ==
                MessageState.Failed.getValue());
        tintFromIndicator(isIncoming, messageDetails.getMessage().isSms());
        // Stays null when there is no reply reference or when the view model cannot find it;
        // bindReply tells these apart by the reply id.
        MessageDetails replyMessageDetails = null;
        Message replyMessage = getMessageDetails().getReplyMessage();
        if (replyMessage != null) {
            String replyMessageId = replyMessage.getMessageId();
            replyMessageDetails = mViewModel.findMessageDetails(replyMessageId);
        }
        bindReply(replyMessageDetails);
    }

    public final boolean isPendingMessage() {
        // A message counts as pending while its id is a key in the shared map of attachments in
        // progress.
        return Messaging.getInstance().getAttachmentMsgIdsInProgress()
                .containsKey(getMessageDetails().getMessage().getMessageId());
    }

    public final boolean isIncoming2() {
        return incoming;
    }

    public final void setFailedStatusVisible(boolean visible) {
        // Looked up on every call instead of being cached.
        ImageView failedIcon = mView.findViewById(R.id.ivFailedStatus);
        failedIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void tintFromIndicator(boolean incoming, boolean smsIcon) {
        // Outgoing SMS gets the SMS color and other outgoing messages get the primary color;
        // incoming messages get the incoming color whether SMS or not.
        if (!incoming) {
            if(smsIcon) {
                AppUtils.tintDrawable(mFromIndicatorView.getDrawable(),
                        ContextCompat.getColor(mContext, R.color.sms_message_item_color));
            } else {
                AppUtils.tintDrawable(mFromIndicatorView.getDrawable(),
                        ContextCompat.getColor(mContext, R.color.colorPrimary));
            }
        } else {
            AppUtils.tintDrawable(mFromIndicatorView.getDrawable(),
                    ContextCompat.getColor(mContext, R.color.from_message_item_color));
        }
    }

    public final void setMessage(Message message) {
        mMessage = message;
    }

    public final void setMessageDetails(MessageDetails messageDetails) {
        mMessageDetails = messageDetails;
    }

    public final void setMessageTimeVisible(boolean visible) {
        mMessageTimeIndicatorView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The text is written only when shown; hiding leaves the old text in place.
        if (visible) {
            mMessageTimeIndicatorView.setText(AppUtils.formatDateLong(
                    getMessage2().getDateTime().getTime()));
        }
    }

    public final void setNumberTypeVisible(boolean visible) {
        mNumberTypeView.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (visible) {
            mNumberTypeView.setText(getMessage2().isSms() ? "SMS" : "IM");
        }
    }

    public final void bindReply(@Nullable MessageDetails replyMessageDetails) {
        // An empty reply id means the message replies to nothing, so the whole reply area is
        // hidden.
        if (getMessage2().getReplyMessageId().length() == 0) {
            mReplyLayout.setVisibility(View.GONE);
            return;
        }
        mReplyLayout.setVisibility(View.VISIBLE);

        // setMinimumWidth takes pixels, so the floor is 400 px; the posted callback below may
        // raise it.
        mReplyLayout.setMinimumWidth(400);

        LinearLayout clReply = mView.findViewById(R.id.llReply);
        ImageView ivAvatarReply = mView.findViewById(R.id.ivAvatarReply);
        TextView tvReplySender = mView.findViewById(R.id.tvReplySender);
        ImageView ivReplyFileIcon = mView.findViewById(R.id.ivReplyFileIcon);
        TextView tvReplyBody = mView.findViewById(R.id.tvReplyBody);
        ImageView ivReplyThumbnail = mView.findViewById(R.id.ivReplyThumbnail);
        ImageView ivReplyFileThumbnail = mView.findViewById(R.id.ivReplyFileThumbnail);
        FrameLayout flReplyFile = mView.findViewById(R.id.flReplyFile);
        FrameLayout flReplyAttachment = mView.findViewById(R.id.flReplyAttachment);
        LinearLayout rlReplyRoot = mView.findViewById(R.id.rlReplyRoot);
        setReplyRootLayout(rlReplyRoot);
        getReplyRoot().setMinimumWidth(400);
        FrameLayout flNoReplyMessage = mView.findViewById(R.id.flNoReplyMessage);

        getReplyRoot().setBackground(getMessage2().isIncoming()
                ? ContextCompat.getDrawable(mContext, R.drawable.reply_message_bg)
                : ContextCompat.getDrawable(mContext, R.drawable.reply_message_bg_local));

        // A reply id without found details shows the placeholder frame and hides the sender, body
        // and attachment areas.
        boolean showNoReplyMessage = replyMessageDetails == null;
        flNoReplyMessage.setVisibility(showNoReplyMessage ? View.VISIBLE : View.GONE);

        clReply.setVisibility(!showNoReplyMessage ? View.VISIBLE : View.GONE);
        flReplyAttachment.setVisibility(!showNoReplyMessage ? View.VISIBLE : View.GONE);
        if (replyMessageDetails == null) {
            return;
        }
        Message replyMessage = replyMessageDetails.getMessage();
        Attachment replyAttachment = replyMessageDetails.getAttachment();
        // The avatar is keyed on the reply author's user id.
        AvatarLoader.loadDefaultAvatar(mContext, ivAvatarReply, replyMessageDetails.getUser().getId()
                , false);

        AttachmentPreview replyFileDetails = AttachmentPreviews.Companion.from(mContext, replyMessageDetails);
        tvReplyBody.setText(replyMessage.getBody());
        // A reply written by the local user is labeled with the "me" string rather than a name.
        tvReplySender.setText(!replyMessage.isIncoming()
                ? mContext.getString(R.string.me)
                : replyMessageDetails.getUser().getName(mContext));

        // With no attachment the icon, thumbnail and file frame are all hidden and the body text
        // stays.
        if (replyAttachment == null) {
            ivReplyFileIcon.setVisibility(View.GONE);
            ivReplyThumbnail.setVisibility(View.GONE);
            flReplyFile.setVisibility(View.GONE);
        } else if (replyFileDetails != null) {
            tvReplyBody.setText(replyFileDetails.getDescription());
            // A zero icon resource means the preview has no icon.
            if (replyFileDetails.getIconRes() != 0) {
                ivReplyFileIcon.setImageResource(replyFileDetails.getIconRes());
                ivReplyFileIcon.setVisibility(View.VISIBLE);
            } else {
                ivReplyFileIcon.setVisibility(View.GONE);
            }
            // Images load a thumbnail from the preview URI; audio shows neither thumbnail nor file
            // frame.
            if (replyAttachment.isImage()) {
                new ImageLoader(mContext, new ImageLoaderConfig(mContext))
                        .load(replyFileDetails.getImageUri(),
                                ivReplyThumbnail);
                ivReplyThumbnail.setVisibility(View.VISIBLE);
                flReplyFile.setVisibility(View.GONE);
            } else if (replyAttachment.isAudio()) {
                ivReplyThumbnail.setVisibility(View.GONE);
                flReplyFile.setVisibility(View.GONE);
            } else {
                ivReplyThumbnail.setVisibility(View.GONE);
                // Other files show the file frame only when the preview has both a thumbnail and a
                // background resource.
                if (replyFileDetails.getThumbnailRes() != 0) {
                    ivReplyFileThumbnail.setImageResource(replyFileDetails.getThumbnailRes());
                    if (replyFileDetails.getBackgroundRes() != 0){
                        flReplyFile.setVisibility(View.VISIBLE);
                        flReplyFile.setBackground(ContextCompat.getDrawable(mContext, replyFileDetails.getBackgroundRes()));
                    }
                }
            }
        }
        // Posting defers the check until after layout, when measured widths exist. With the reply
        // root at 400 and the message at 620, both reply views get a minimum width of 620.
        mBlueBubbleLayout.post(() -> {
            if (getReplyRoot().getMeasuredWidth() < mMessageLayout.getMeasuredWidth()) {
                mReplyLayout.setMinimumWidth(mMessageLayout.getMeasuredWidth());
                getReplyRoot().setMinimumWidth(mMessageLayout.getMeasuredWidth());
            }
        });
    }

    public final void setReplyRootLayout(LinearLayout rlReplyRoot) {
        this.rlReplyRoot = rlReplyRoot;
    }

    public final void showBody(String body) {
        mTextLayout.setVisibility(View.VISIBLE);
        TextView tvBody = mView.findViewById(R.id.tvBody);
        // The layout may have no body view, in which case only the text area is made visible.
        if (tvBody != null) {
            // Outgoing bodies use white text and incoming ones black.
            tvBody.setTextColor(!incoming
                    ? ContextCompat.getColor(mContext, android.R.color.white)
                    : ContextCompat.getColor(mContext, android.R.color.black));
            tvBody.setText(body);
        }
    }

    public final void setDateText(TextView indicatorView, Date messageDateTime) {
        CharSequence date = AppUtils.formatTimeShort(messageDateTime.getTime());
        indicatorView.setVisibility(View.VISIBLE);
        ImageLoader2.setTextColor(indicatorView,
                incoming ? ContextCompat.getColor(mContext, R.color.more_transparent_black)
                        : ContextCompat.getColor(mContext, R.color.less_transparent_white));
        // Outgoing messages get the status suffix: a Sent message shows the short time, " • " and
        // the sent label, while incoming ones show only the time.
        indicatorView.setText(!incoming
                ? date + getStatusSuffix(getMessage2().getState()) : date
        );
    }

    public final void bindSender(boolean showSenderLabel) {
        // Nothing is bound for outgoing messages.
        if(incoming) {
            if (showSenderLabel) {
                EmojiconTextView tvMessageSender = mView.findViewById(R.id.tvMessageSender);
                if (DeviceFeatures.isTablet()) {
                    ViewUtils.setEmojiFont(tvMessageSender, mContext);
                }
                // The label comes from getSenderLabel, so local users get a formatted display name
                // and others a resolved contact name.
                tvMessageSender.setText(ViewUtils.emojify(getSenderLabel(getMessageDetails(), showSenderLabel)));
                // The color comes from the color cache keyed on the sender's user id.
                ImageLoader2.setTextColor(tvMessageSender,
                        ColorCache.INSTANCE.getColor(mContext,
                                getMessageDetails().getUser().getId()));
                ViewUtils.applyEmojiBackground(tvMessageSender);
            }

            // The avatar loads for every incoming message, even when the sender label is not
            // shown.
            ImageView ivAvatar = mView.findViewById(R.id.ivAvatar);
            AvatarLoader.loadDefaultAvatar(mContext, ivAvatar, getMessageDetails().getUser().getId(), false);
        }
    }

    public final void bindStatus(MessageStatusDB.Companion.MsgStatus status) {
        if (mReceivedStatusIndicatorView == null) {
            mReceivedStatusIndicatorView = mView.findViewById(
                    R.id.tvMessageStatusIndicatorReceived);
        }
        if (mReadStatusIndicatorView == null) {
            mReadStatusIndicatorView = mView.findViewById(
                    R.id.tvMessageStatusIndicatorRead);
        }
        // Only the ReceivedByRemote and ReadByRemote states change the views. Other states, or a
        // state value that MessageState.from does not map, leave them as they are.
        MessageState messageState = MessageState.from(getMessage2().getState());
        if (messageState != null) {
            switch (messageState) {
                case ReceivedByRemote:
                    Date deliveredDate = status.getDeliveredDate();
                    if (deliveredDate != null) {
                        if (mReceivedStatusIndicatorView != null) {
                            mReceivedStatusIndicatorView.setVisibility(View.VISIBLE);
                            mReceivedStatusIndicatorView.setText(mContext.getString(
                                    R.string.message_status_delivered_at,
                                    dateFormat.format(deliveredDate)
                            ));
                        }
                    }
                    break;
                case ReadByRemote:
                    // deliveredDate was declared under the earlier case label and shares the
                    // switch block's scope, so it is assigned again here.
                    deliveredDate = status.getDeliveredDate();
                    if (deliveredDate != null) {
                        if (mReceivedStatusIndicatorView != null) {
                            mReceivedStatusIndicatorView.setVisibility(View.VISIBLE);
                            mReceivedStatusIndicatorView.setText(mContext.getString(
                                    R.string.message_status_delivered_at,
                                    dateFormat.format(deliveredDate)
                            ));
                        }
                    }
                    Date readDate = status.getReadDate();
                    if (readDate != null) {
                        if (mReadStatusIndicatorView != null) {
                            mReadStatusIndicatorView.setVisibility(View.VISIBLE);
                            mReadStatusIndicatorView.setText(mContext.getString(
                                    R.string.message_status_read_at,
                                    dateFormat.format(readDate)
                            ));
                        }
                    }
            }
        }
    }

    public final void updateDownloadProgress(int percentage) {
        // While the message's attachment is in progress, the download button is hidden and the bar
        // shows the given percentage; otherwise only the bar is hidden.
        if (Messaging.getInstance().getAttachmentMsgIdsInProgress()
                .containsKey(getMessageDetails().getMessage().getMessageId())) {
            setDownloadVisible(false);
            setProgressVisible(true);
            mFileProgressBar.setProgress(percentage);
        } else {
            setProgressVisible(false);
        }
    }

    public final String getSenderLabel(MessageDetails message, boolean showSender) {
        DomainManager.Companion companion = DomainManager.Companion;
        // Users on a local domain get the application's formatted display name for their id. Other
        // users are resolved through the contact resolver with the host mapped from their server
        // name.
        if (companion.isLocalDomain(mContext, message.getUser().getServerName())) {
            String senderLabel =
                    Messaging.getInstance().getApplication().formatDisplayName(getMessageDetails().
                    getUser().getId());
            return senderLabel;
        } else {
            return ContactNameResolver.resolveName(mContext,
                    getMessageDetails().getUser().getId(),
                    companion.getHostForServer(mContext,
                    message.getUser().getServerName()));
        }
    }

    /**
     * Maps the Sent, Failed, ReceivedByRemote and ReadByRemote state values to " • " plus a label;
     * any other value gives an empty string.
     */
    public final String getStatusSuffix(int messageState) {
        if (messageState == MessageState.Sent.getValue()) {
            return " • " + mContext.getString(R.string.message_status_sent);
        } else if (messageState ==  MessageState.Failed.getValue()) {
            return " • " + mContext.getString(R.string.message_status_faled);
        } else if (messageState == MessageState.ReceivedByRemote.getValue()) {
            return " • " + mContext.getString(R.string.message_status_delivered);
        }  else if (messageState == MessageState.ReadByRemote.getValue()) {
            return " • " + mContext.getString(R.string.read_state);
        } else {
            return "";
        }
    }
}
