package com.welsanor.messaging.v2.data;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.welsanor.messaging.R;

import java.io.File;
import java.io.Serializable;

import unnamed.FileUtils;

/**
 * File attached to one message, keyed by that message's id. id is the file id on the server,
 * fileType the MIME type the sender gave, size in bytes. name is the local file name, which a
 * download may change to avoid a clash.
 */
@Entity
public final class Attachment implements Serializable {

    @PrimaryKey
    @NonNull
    private String inMessageId;
    private String id;
    private long size;
    private String name;
    private String fileType;
    private int attachmentType;

    public Attachment(String inMessageId, String id, long size, String name, String fileType, int attachmentType) {
        this.inMessageId = inMessageId;
        this.id = id;
        this.size = size;
        this.name = name;
        this.fileType = fileType;
        this.attachmentType = attachmentType;
    }

    public final String getInMessageId() {
        return inMessageId;
    }

    public final String getId() {
        return id;
    }

    public final long getSize() {
        return size;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getFileType() {
        return fileType;
    }

    public final int getAttachmentType() {
        return attachmentType;
    }

    public final boolean isImage() {
        return fileType != null && fileType.startsWith("image/");
    }

    public final boolean isAudio() {
        return fileType != null && fileType.startsWith("audio/");
    }

    public final boolean isVideo() {
        return fileType != null && fileType.startsWith("video/");
    }

    /**
     * The local file, in the directory AttachmentDownloadTask stores it in: audio, image and video
     * files by kind, other files by direction.
     */
    public final File getFile(boolean isIncoming) {
        if (isAudio()) return new File(FileUtils.getAudioDirectory(), name);
        if (isImage()) return new File(FileUtils.getImageDirectory(), name);
        if (isVideo()) return new File(FileUtils.getVideoDirectory(), name);
        return new File(isIncoming ? FileUtils.getIncomingDirectory() : FileUtils.getOutgoingDirectory(), name);
    }

    /**
     * Whether the file is on the device (downloaded, or the sent original).
     */
    public final boolean exists(boolean isIncoming) {
        return name != null && getFile(isIncoming).exists();
    }

    /**
     * Text shown in place of the message body, by kind of file.
     */
    public final String getAttachmentDisplayText(Context context) {
        if (isImage()) return context.getString(R.string.photo_attachment);
        if (isAudio()) return context.getString(R.string.audio_attachment);
        if (isVideo()) return context.getString(R.string.video_attachment);
        return context.getString(R.string.last_chat_attachment);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Attachment)) return false;
        Attachment that = (Attachment) other;
        return java.util.Objects.equals(inMessageId, that.inMessageId)
                && java.util.Objects.equals(id, that.id) && size == that.size
                && java.util.Objects.equals(name, that.name)
                && java.util.Objects.equals(fileType, that.fileType)
                && attachmentType == that.attachmentType;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(inMessageId, id, size, name, fileType, attachmentType);
    }

    @Override
    public String toString() {
        return "Attachment(inMessageId = " + inMessageId + ", id = " + id + ", size = " + size
                + ", name = " + name + ", fileType = " + fileType + ", attachmentType = " + attachmentType + ")";
    }
}
