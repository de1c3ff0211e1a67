package com.welsanor.messaging.v2.data;

import android.content.Context;

import androidx.room.Embedded;
import androidx.room.Relation;

import java.io.Serializable;

/**
 * One row of the conversation list: the conversation, its target group or user, the newest
 * message with its relations (displayMessage) and the number of unread messages. Every part may be
 * null; a conversation without messages has no displayMessage.
 */
public final class ConversationDetails implements Serializable {

    @Embedded
    private Conversation conversation;
    @Relation(parentColumn = "targetGroupUid", entityColumn = "uid")
    private Group group;
    @Relation(parentColumn = "targetUserUid", entityColumn = "uid")
    private User user;
    @Embedded
    private MessageDetails displayMessage;
    private int unreadMessageCount;

    public ConversationDetails(Conversation conversation, Group group, User user,
                               MessageDetails displayMessage, int unreadMessageCount) {
        this.conversation = conversation;
        this.group = group;
        this.user = user;
        this.displayMessage = displayMessage;
        this.unreadMessageCount = unreadMessageCount;
    }

    /**
     * A group conversation known only by its conversation row and group.
     */
    public ConversationDetails(Conversation conversation, Group group) {
        this(conversation, group, null, null, 0);
    }

    /**
     * A one-to-one conversation known only by its conversation row and target user.
     */
    public ConversationDetails(Conversation conversation, User user) {
        this(conversation, null, user, null, 0);
    }

    public final Conversation getConversation() {
        return conversation;
    }

    public final Group getGroup() {
        return group;
    }

    public final User getUser() {
        return user;
    }

    public final void setUser(User user) {
        this.user = user;
    }

    public final MessageDetails getDisplayMessage() {
        return displayMessage;
    }

    public final int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    /**
     * The unread count shown on the list badge, as the query counted it.
     */
    public final int getTotalUnreadCount(Context context) {
        return unreadMessageCount;
    }

    /**
     * A group conversation is SMS when its group is an external-party (SMS) group chat, a
     * one-to-one conversation when its user is an SMS number.
     */
    public final boolean isSms() {
        if (conversation != null && conversation.isGroup()) {
            return group != null && group.isExternalPartyGroupChat();
        }
        return user != null && user.isSms();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ConversationDetails)) return false;
        ConversationDetails that = (ConversationDetails) other;
        return java.util.Objects.equals(conversation, that.conversation)
                && java.util.Objects.equals(group, that.group)
                && java.util.Objects.equals(user, that.user)
                && java.util.Objects.equals(displayMessage, that.displayMessage)
                && unreadMessageCount == that.unreadMessageCount;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(conversation, group, user, displayMessage, unreadMessageCount);
    }

    @Override
    public String toString() {
        return "ConversationDetails(conversation = " + conversation + ", group = " + group
                + ", user = " + user + ", displayMessage = " + displayMessage
                + ", unreadMessageCount = " + unreadMessageCount + ")";
    }
}
