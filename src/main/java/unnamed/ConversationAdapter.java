package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import com.welsanor.messaging.R;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.v2.data.Conversation;
import com.welsanor.messaging.v2.data.ConversationDetails;
import com.welsanor.messaging.v2.data.Group;
import com.welsanor.messaging.v2.data.Message;
import com.welsanor.messaging.v2.data.MessageDetails;
import com.welsanor.messaging.v2.data.User;

/**
 * Binds ConversationDetails rows into conversation list items.
 */
public final class ConversationAdapter extends BaseRecyclerAdapter {

    public final Activity activity;
    public ConversationAdapter(Activity activity) {
        super(activity);
        this.activity=activity;
    }

    @Override
    public void onBindViewHolder(ConversationViewHolder holder, int position) {
        // A null item returns early, so the holder keeps whatever it showed before.
        ConversationDetails item = getItems().get(position);
        if (item==null)
            return;
        Conversation conversation = item.getConversation();
        boolean isGroup = conversation != null ? conversation.isGroup() : false;
        MessageDetails displayMessage = item.getDisplayMessage();
        Message message = displayMessage != null ? displayMessage.getMessage() : null;
        boolean isIncoming = message != null ? message.isIncoming() : false;
        User user = null;
        String userName;
        // Incoming messages show the display message's sender, while outgoing ones use the current
        // user labelled "You".
        if (isIncoming){
            MessageDetails msg = item.getDisplayMessage();
            user = msg != null ? msg.getUser() : null;
        }else {
            user=Messaging.getCurrentUser(this.activity);
        }
        if (isIncoming) {
            userName = user != null ? user.getName(this.activity) : null;
            if (userName == null) {
                userName = "";
            }
        } else {
            userName = "You";
        }
        holder.getNameView().setText(userName);
        TextView serverView = holder.getServerView();
        String userInfo;
        // Group rows show the group's server name and one-to-one rows the other user's; a missing
        // name becomes an empty string.
        if (isGroup) {
            Group group = item.getGroup();
            userInfo = group != null ? group.getServerName() : null;
            if (userInfo == null) {
                userInfo = "";
            }
        } else {
            User conversationUser = item.getUser();
            userInfo = conversationUser != null ? conversationUser.getServerName() : null;
            if (userInfo == null) {
                userInfo = "";
            }
        }
        this.setServerText(serverView, userInfo);
        TextView bodyView = holder.getBodyView();
        MessageDetails bodyMessage = item.getDisplayMessage();
        CharSequence body;
        if (bodyMessage != null) {
            // Items before getPlainItemCount() show the body without highlighting.
            if (position < this.getPlainItemCount()) {
                body =bodyMessage.getMessage().getBody();
            } else {
                body = MessageFormatter.highlight(this.activity, this.getHighlightText(), bodyMessage.getMessage().getBody(), 0);
            }
        } else {
            body = null;
        }
        bodyView.setText(body);
        TextView dateView = holder.getDateView();
        MessageDetails dateMessage = item.getDisplayMessage();
        // Shows the date and time joined by a space, or null when there is no display message,
        // which clears the view.
        dateView.setText(dateMessage != null ? DateFormatter.formatDate(dateMessage.getMessage().getDateTime())+ " "+ DateFormatter.formatTime(dateMessage.getMessage().getDateTime()): null);
        Activity host = this.activity;
        ImageView avatarView = holder.getAvatarView();
        // Cross-site users are keyed by jid for the avatar, other users by id.
        AvatarLoader.loadDefaultAvatar(host, avatarView,user.isCrosssite(this.activity) ? user.getJid(this.activity) : user.getId(), false);
        holder.bindStatus(this.activity, item, holder.getStatusView());
        final TextView unreadView = holder.getUnreadView();
        // The badge is hidden only when getUnreadMessageCount() is zero. Its text comes from
        // getTotalUnreadCount, with a green background for SMS and blue otherwise.
        if (item.getUnreadMessageCount() == 0) {
            ViewUtils.hide(unreadView);
        } else {
            ViewUtils.show(unreadView);
            Context unreadContext = unreadView.getContext();
            CharSequence unreadText = String.valueOf(item.getTotalUnreadCount(unreadContext));
            unreadView.setText(unreadText);
            unreadView.setBackgroundResource(item.isSms() ? R.drawable.green_circle_white_border : R.drawable.blue_circle_white_border);
        }
        // The click reports the position this holder was bound with.
        holder.getContentView().setOnClickListener(view -> {
            Function2<View, Integer, Unit> onItemClick = this.getOnItemClick();
            onItemClick.invoke(holder.itemView, position);
        });
    }
}
