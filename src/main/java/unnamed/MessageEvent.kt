package unnamed

/**
 * EventBus event (posted sticky) telling the messaging screens that messages changed; method names
 * what happened.
 */
data class MessageEvent(val method: String)
