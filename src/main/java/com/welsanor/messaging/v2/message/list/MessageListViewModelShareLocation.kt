/*
 * Sends a location message from the message list: it generates a message id, stores the location
 * message locally under it, then passes the same id to shareLocation with the current target.
 */
package com.welsanor.messaging.v2.message.list

import android.content.Context
import com.welsanor.messaging.common.Messaging
import unnamed.LocationExtension

internal suspend fun MessageListViewModel.sendLocationMessage(
    context: Context,
    locationExtension: LocationExtension,
    replyMessageId: String,
    text: String,
    serverName: String,
) {
    val messageId = Messaging.getInstance().generateMessageId(context)
    // The same id is used for the local insert and the shared message, which ties the two
    // together.
    insertLocationMessageFor(messageId!!, locationExtension, replyMessageId, text)
    xmppUtils.shareLocation(
        context,
        messageId!!,
        targetId,
        isGroupChat,
        locationExtension,
        serverName,
        replyMessageId
    )
}
