// Stand-in for the Linphone SDK type org.linphone.core.ChatMessageReaction, written for this app's callers:
// only the members they use.
package org.linphone.core;

/** Implemented by ChatMessageReactionImpl; no caller uses a member through this type. */
public interface ChatMessageReaction {
}
