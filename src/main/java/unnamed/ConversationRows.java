/*
 * Turns the current row of a search query's cursor into messaging objects: readConversation builds
 * the Conversation, and readDisplayMessage builds the newest message with its sender, or null when
 * the row has none. Both look each column up by name on every call, so they work with any column
 * order the query produces. Neither moves the cursor: the caller positions it and calls them once
 * per row. Dates pass through the given DateConverter, and integer flags become booleans.
 */
package unnamed;

import android.database.Cursor;

import androidx.room.util.CursorUtil;

import com.welsanor.messaging.v2.data.Conversation;
import com.welsanor.messaging.v2.data.Message;
import com.welsanor.messaging.v2.data.MessageDetails;
import com.welsanor.messaging.v2.data.User;

import java.util.Date;

/**
 * Row readers shared by the search queries of UserDao_Impl and GroupDao_Impl: a Conversation from
 * the C.* columns, and the conversation's newest message (columns of Message plus the sender's
 * columns aliased senderId, senderServerName, senderFirstName, senderLastName,
 * senderExternalIdentifier).
 */
final class ConversationRows {

  /**
   * Private so the class holds only static readers and is never instantiated.
   */
  private ConversationRows() {
  }

  /**
   * A missing column name makes getColumnIndexOrThrow throw, so the query must select all eight
   * Conversation columns; no message column is touched here.
   */
  static Conversation readConversation(Cursor _cursor, DateConverter dateConverter) {
    final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
    final int _cursorIndexOfTargetGroupUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetGroupUid");
    final int _cursorIndexOfTargetUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetUserUid");
    final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
    final int _cursorIndexOfIsDeletedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeletedByUser");
    final int _cursorIndexOfDeletionDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deletionDateTime");
    final int _cursorIndexOfIsArchivedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchivedByUser");
    final int _cursorIndexOfArchiveDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "archiveDateTime");
    // A NULL date column becomes a null Long and, through toDate, a null Date; otherwise the
    // stored milliseconds become the Date.
    final Date _tmpDeletionDateTime = dateConverter.toDate(_cursor.isNull(_cursorIndexOfDeletionDateTime) ? null : _cursor.getLong(_cursorIndexOfDeletionDateTime));
    final Date _tmpArchiveDateTime = dateConverter.toDate(_cursor.isNull(_cursorIndexOfArchiveDateTime) ? null : _cursor.getLong(_cursorIndexOfArchiveDateTime));
    // Any nonzero flag value maps to true, e.g. isGroup 1 gives true and 0 gives false.
    return new Conversation(_cursor.getLong(_cursorIndexOfUid),
        _cursor.getLong(_cursorIndexOfTargetGroupUid),
        _cursor.getLong(_cursorIndexOfTargetUserUid),
        _cursor.getInt(_cursorIndexOfIsGroup) != 0,
        _cursor.getInt(_cursorIndexOfIsDeletedByUser) != 0,
        _tmpDeletionDateTime,
        _cursor.getInt(_cursorIndexOfIsArchivedByUser) != 0,
        _tmpArchiveDateTime);
  }

  /**
   * Null when the conversation has no message (the LEFT JOIN left every message column NULL).
   */
  static MessageDetails readDisplayMessage(Cursor _cursor, DateConverter dateConverter) {
    // Only messageId is looked up before the NULL check, so a row with no message returns before
    // the other message and sender columns are looked up.
    final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
    if (_cursor.isNull(_cursorIndexOfMessageId)) {
      return null;
    }
    final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
    final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
    final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
    final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
    final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
    final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
    final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
    final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
    final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
    final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "senderId");
    final int _cursorIndexOfSenderServerName = CursorUtil.getColumnIndexOrThrow(_cursor, "senderServerName");
    final int _cursorIndexOfSenderFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "senderFirstName");
    final int _cursorIndexOfSenderLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "senderLastName");
    final int _cursorIndexOfSenderExternalIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "senderExternalIdentifier");
    // The message date follows the same NULL-to-null rule as the conversation dates.
    final Date _tmpDateTime = dateConverter.toDate(_cursor.isNull(_cursorIndexOfDateTime) ? null : _cursor.getLong(_cursorIndexOfDateTime));
    // The sender uid is read once because it goes both into the Message and into the User built
    // below, including the placeholder user.
    final long _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
    final Message _tmpMessage = new Message(_cursor.getString(_cursorIndexOfMessageId),
        _cursor.getLong(_cursorIndexOfInConversationUid),
        _tmpDateTime,
        _cursor.getString(_cursorIndexOfBody),
        _cursor.getInt(_cursorIndexOfState),
        _cursor.getString(_cursorIndexOfReplyMessageId),
        _cursor.getInt(_cursorIndexOfIsIncoming) != 0,
        _cursor.getInt(_cursorIndexOfIsRead) != 0,
        _tmpSenderUserUid,
        _cursor.getInt(_cursorIndexOfIsSms) != 0);
    // A sender with no User row is kept as a bare uid, so the details always have a user.
    final User _tmpSender;
    // senderId is the only sender column tested, and when it is NULL the other sender columns are
    // not read; e.g. senderUserUid 42 with no matching User gives User(42, "", "", "", "", "").
    if (_cursor.isNull(_cursorIndexOfSenderId)) {
      _tmpSender = new User(_tmpSenderUserUid, "", "", "", "", "");
    } else {
      _tmpSender = new User(_tmpSenderUserUid,
          _cursor.getString(_cursorIndexOfSenderId),
          _cursor.getString(_cursorIndexOfSenderServerName),
          _cursor.getString(_cursorIndexOfSenderFirstName),
          _cursor.getString(_cursorIndexOfSenderLastName),
          _cursor.getString(_cursorIndexOfSenderExternalIdentifier));
    }
    return new MessageDetails(_tmpMessage, _tmpSender);
  }
}
