/*
 * Room entity for one conversation row. A full constructor takes every column, and two shortcuts
 * build unsaved one-to-one or group rows with uid 0 and no deletion or archive state. Plain
 * getters and setters expose each column. equals, hashCode and toString cover all eight fields, so
 * two rows differ as soon as any target, flag or date differs.
 */
package com.welsanor.messaging.v2.data;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.io.Serializable;
import java.util.Date;

/**
 * Row of the Conversation table. A conversation targets either a group (isGroup, targetGroupUid)
 * or one user (targetUserUid); the other target stays 0. uid 0 means "not stored yet": the DAO
 * inserts it as NULL so the database assigns the key.
 */
@Entity(indices = {@Index(value = {"targetGroupUid", "targetUserUid"}, unique = true)})
public final class Conversation implements Serializable {

    // With autoGenerate, Room treats 0 as unset on insert and assigns the key; setUid can put the
    // assigned key onto an object built with 0.
    @PrimaryKey(autoGenerate = true)
    private long uid;
    // The unique index on this column and targetUserUid allows one row per pair: one-to-one rows
    // all have targetGroupUid 0, so each user gets at most one, and group rows all have
    // targetUserUid 0, so each group gets at most one.
    private long targetGroupUid;
    private long targetUserUid;
    // Stored as given, apart from the two targets; the group constructor copies whatever flag its
    // caller passes.
    private boolean isGroup;
    /**
     * Set when the user deleted the chat; deletionDateTime then holds the moment, and older
     * messages are not shown again.
     */
    @ColumnInfo(defaultValue = "0")
    private boolean isDeletedByUser;
    private Date deletionDateTime;
    // The column default of 0 (false) fills rows that already exist when the column is added to
    // the table.
    @ColumnInfo(defaultValue = "0")
    private boolean isArchivedByUser;
    // Null until set; every shortcut constructor leaves both dates null.
    private Date archiveDateTime;

    // Takes every column in field order, so Room can build rows read from the table through it.
    public Conversation(long uid, long targetGroupUid, long targetUserUid, boolean isGroup,
                        boolean isDeletedByUser, Date deletionDateTime,
                        boolean isArchivedByUser, Date archiveDateTime) {
        this.uid = uid;
        this.targetGroupUid = targetGroupUid;
        this.targetUserUid = targetUserUid;
        this.isGroup = isGroup;
        this.isDeletedByUser = isDeletedByUser;
        this.deletionDateTime = deletionDateTime;
        this.isArchivedByUser = isArchivedByUser;
        this.archiveDateTime = archiveDateTime;
    }

    /**
     * A new one-to-one conversation with the user of this uid.
     */
    public Conversation(long targetUserUid) {
        // Example: new Conversation(42) gives uid 0, targetGroupUid 0, targetUserUid 42 and
        // isGroup false, so the insert assigns a uid, and a second such row for user 42 conflicts
        // with the unique index.
        this(0, 0, targetUserUid, false, false, null, false, null);
    }

    /**
     * A new conversation of the group with this uid (callers pass isGroup = true).
     */
    public Conversation(long targetGroupUid, boolean isGroup) {
        // Example: new Conversation(7, true) gives uid 0, targetGroupUid 7, targetUserUid 0 and
        // isGroup true.
        this(0, targetGroupUid, 0, isGroup, false, null, false, null);
    }

    public final long getUid() {
        return uid;
    }

    public final void setUid(long uid) {
        this.uid = uid;
    }

    public final long getTargetGroupUid() {
        return targetGroupUid;
    }

    public final void setTargetGroupUid(long targetGroupUid) {
        this.targetGroupUid = targetGroupUid;
    }

    public final long getTargetUserUid() {
        return targetUserUid;
    }

    public final void setTargetUserUid(long targetUserUid) {
        this.targetUserUid = targetUserUid;
    }

    public final boolean isGroup() {
        return isGroup;
    }

    public final void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    public final boolean isDeletedByUser() {
        return isDeletedByUser;
    }

    public final void setDeletedByUser(boolean isDeletedByUser) {
        this.isDeletedByUser = isDeletedByUser;
    }

    public final Date getDeletionDateTime() {
        return deletionDateTime;
    }

    public final void setDeletionDateTime(Date deletionDateTime) {
        this.deletionDateTime = deletionDateTime;
    }

    public final boolean isArchivedByUser() {
        return isArchivedByUser;
    }

    public final void setArchivedByUser(boolean isArchivedByUser) {
        this.isArchivedByUser = isArchivedByUser;
    }

    public final Date getArchiveDateTime() {
        return archiveDateTime;
    }

    public final void setArchiveDateTime(Date archiveDateTime) {
        this.archiveDateTime = archiveDateTime;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Conversation)) return false;
        Conversation that = (Conversation) other;
        // Compares uid too, so an unsaved copy with uid 0 differs from the same conversation once
        // it is stored; ConversationDetails.equals, and through it the list adapters' DIFF content
        // check, builds on this.
        return uid == that.uid && targetGroupUid == that.targetGroupUid
                && targetUserUid == that.targetUserUid && isGroup == that.isGroup
                && isDeletedByUser == that.isDeletedByUser
                && java.util.Objects.equals(deletionDateTime, that.deletionDateTime)
                && isArchivedByUser == that.isArchivedByUser
                && java.util.Objects.equals(archiveDateTime, that.archiveDateTime);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal rows always give equal hash codes.
        return java.util.Objects.hash(uid, targetGroupUid, targetUserUid, isGroup, isDeletedByUser,
                deletionDateTime, isArchivedByUser, archiveDateTime);
    }

    @Override
    public String toString() {
        return "Conversation(uid = " + uid + ", targetGroupUid = " + targetGroupUid
                + ", targetUserUid = " + targetUserUid + ", isGroup = " + isGroup
                + ", isDeletedByUser = " + isDeletedByUser + ", deletionDateTime = " + deletionDateTime
                + ", isArchivedByUser = " + isArchivedByUser + ", archiveDateTime = " + archiveDateTime + ")";
    }
}
