/*
 * Holds one chat message as a mutable, serializable bean with a getter and setter for each field.
 * The no-argument constructor yields an empty message that counts as read and outgoing, with a
 * null date. The full constructor and the setters for messageId, body and replyMessageId reject
 * null, while dateTime may be null. The shorter constructor builds from epoch milliseconds and
 * leaves state, direction and read flag at the defaults.
 */
package com.welsanor.messaging.v2.data;

import java.io.Serializable;
import java.util.Date;

import kotlin.jvm.internal.Intrinsics;

public final class Message implements Serializable {

    private String messageId;
    private long inConversationUid;
    private Date dateTime;
    private String body;
    /**
     * Plain int status code; both shorter constructors leave it at 0.
     */
    private int state;
    private String replyMessageId;
    private boolean isIncoming;
    /**
     * Defaults to true in the no-argument and epoch-millisecond constructors.
     */
    private boolean isRead;
    private boolean isSms;
    private long senderUserUid;

    public Message() {
        this("", 0,null,"", 0, "", false, true,0, false);
    }

    /**
     * Parameter order differs from field order: senderUserUid comes before isSms here, so
     * positional callers must keep that order.
     */
    public Message(String messageId, long inConversationUid, Date dateTime, String body, int state, String replyMessageId, boolean isIncoming, boolean isRead,long senderUserUid, boolean isSms) {
        Intrinsics.checkNotNullParameter(messageId, "messageId");
        Intrinsics.checkNotNullParameter(body, "body");
        Intrinsics.checkNotNullParameter(replyMessageId, "replyMessageId");
        this.messageId = messageId;
        this.inConversationUid = inConversationUid;
        this.dateTime = dateTime;
        this.body = body;
        this.state = state;
        this.replyMessageId = replyMessageId;
        this.isIncoming = isIncoming;
        this.isRead = isRead;
        this.senderUserUid = senderUserUid;
        this.isSms = isSms;
    }

    public Message(String messageId, long inConversationUid, long dateTime, String body,
                   String replyMessageId, long senderUserUid, boolean isSms) {
        // Java requires the this(...) call first, so the defaults are set and then overwritten:
        // state stays 0, isIncoming false and isRead true. The argument checks therefore run only
        // after delegation.
        this("", 0,null,"", 0, "", false, true,0, false);
        Intrinsics.checkNotNullParameter(messageId, "messageId");
        Intrinsics.checkNotNullParameter(body, "body");
        Intrinsics.checkNotNullParameter(replyMessageId, "replyMessageId");
        this.messageId = messageId;
        this.inConversationUid = inConversationUid;
        // Wraps epoch milliseconds, so this constructor never leaves dateTime null; a value of 0
        // gives the epoch date.
        this.dateTime = new Date(dateTime);
        this.body = body;
        this.replyMessageId = replyMessageId;
        this.senderUserUid = senderUserUid;
        this.isSms = isSms;
    }

    public final String getMessageId() {
        return messageId;
    }

    public final void setMessageId(String messageId) {
        Intrinsics.checkNotNullParameter(messageId, "<set-?>");
        this.messageId = messageId;
    }

    public final long getInConversationUid() {
        return inConversationUid;
    }

    public final void setInConversationUid(long inConversationUid) {
        this.inConversationUid = inConversationUid;
    }

    public final Date getDateTime() {
        return dateTime;
    }

    /**
     * Unlike the String setters, this one has no null check; getTime turns a null date into 0.
     */
    public final void setDateTime( Date dateTime) {
        this.dateTime = dateTime;
    }

    public final String getBody() {
        return body;
    }

    public final void setBody(String body) {
        Intrinsics.checkNotNullParameter(body, "<set-?>");
        this.body = body;
    }

    public final int getState() {
        return state;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final String getReplyMessageId() {
        return replyMessageId;
    }

    public final void setReplyMessageId(String replyMessageId) {
        Intrinsics.checkNotNullParameter(replyMessageId, "<set-?>");
        this.replyMessageId = replyMessageId;
    }

    public final boolean isIncoming() {
        return isIncoming;
    }

    public final void setIncoming(boolean isIncoming) {
        this.isIncoming = isIncoming;
    }

    public final boolean isRead() {
        return isRead;
    }

    public final void setRead(boolean isRead) {
        this.isRead = isRead;
    }

    public final boolean isSms() {
        return isSms;
    }

    public final void setSms(boolean isSms) {
        this.isSms = isSms;
    }

    public final long getSenderUserUid() {
        return senderUserUid;
    }

    public final void setSenderUserUid(long senderUserUid) {
        this.senderUserUid = senderUserUid;
    }

    /**
     * Example: a date built from 1500 returns 1500 and a null date returns 0, so a result of 0
     * cannot tell the epoch apart from no date.
     */
    public final long getTime() {
        Date dateTime = this.dateTime;
        return dateTime != null ? dateTime.getTime() : 0;
    }

    @Override
    public String toString() {
        return "Message(messageId = " + this.messageId + ", inConversationUid = " + this.inConversationUid + ", dateTime = " + this.dateTime + ", body = " + this.body + ", state = " + this.state + ", replyMessageId = " + this.replyMessageId + ", isIncoming = " + this.isIncoming + ", isRead = " + this.isRead + ", isSms = " + this.isSms + ", senderUserUid = " + this.senderUserUid + ")";
    }

}
