/*
 * Uses the repository for one profile to create a user and a conversation, stores two incoming
 * messages in it, and reads the conversation list back as the chat list would show it. runBlocking
 * makes every repository call finish before the assertions run.
 */
package com.welsanor.messaging.v2.data.source

import com.welsanor.messaging.v2.data.Message
import com.welsanor.messaging.v2.data.User
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.AndroidKeyStoreForTests
import java.util.Date

/** The chat store: an incoming message lands in one conversation with its sender, as the list shows it. */
@RunWith(RobolectricTestRunner::class)
class MessageRepositoryTest {

    /**
     * Installs the test keystore before each test, so it is in place before the repository is
     * created.
     */
    @Before
    fun keyStore() = AndroidKeyStoreForTests.install()

    @Test
    fun anIncomingMessageShowsInItsConversationWithItsUnreadCount() = runBlocking {
        val repository = MessageRepository.createForProfile(RuntimeEnvironment.getApplication(), "me@pbx.test")
        // The !! makes the test fail right away if the insert returns no user.
        val bob = repository.insertUser(User("bob", "pbx.test"))!!
        val conversation = repository.findOrCreateConversation(null, bob)

        // Both messages come from bob. Their dates are 1000 and 2000 ms, so "are you there?" is
        // the later one and should be the one displayed.
        repository.insertMessage(Message("m1", conversation.uid, Date(1_000), "hello", 0, "", true, false, bob.uid, false))
        repository.insertMessage(Message("m2", conversation.uid, Date(2_000), "are you there?", 0, "", true, false, bob.uid, false))

        // Inserting the same user a second time must lead back to the first conversation's uid
        // rather than create a second one.
        assertEquals(conversation.uid, repository.findOrCreateConversation(null, repository.insertUser(User("bob", "pbx.test"))).uid)
        val shown = repository.getAllConversations().single()
        assertEquals("bob", shown.user.id)
        assertEquals("are you there?", shown.displayMessage.message.body)
        // Both stored messages count as unread, which gives 2.
        assertEquals(2, shown.unreadMessageCount)
    }
}
