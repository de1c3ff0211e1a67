package unnamed

import com.welsanor.messaging.v2.data.MessageDetails

/**
 * What the chat message rows ask of the screen's view model: a replied-to message is looked up
 * among the messages the screen has loaded (null when it is not among them).
 */
interface MessageViewModel {
    fun findMessageDetails(messageId: String): MessageDetails?
}
