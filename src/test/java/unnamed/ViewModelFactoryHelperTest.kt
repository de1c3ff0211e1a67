/*
 * Stores a contact and two messages for the profile "carol" in MessageRepository. It then builds
 * the chat and conversation-list view models through ViewModelFactoryHelper.create, using extras
 * that name that contact. Each view model's LiveData is observed while the main looper is driven
 * until the expected data arrives, and then the contents are checked.
 */
package unnamed

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.messaging.v2.conversation.list.ConversationListViewModel
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.Message
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.message.list.MessageListViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import testsupport.AndroidKeyStoreForTests
import java.util.Date

/** The messaging screens' view models: built over the signed-in profile's store, the chat opened from its intent extras. */
@RunWith(RobolectricTestRunner::class)
class ViewModelFactoryHelperTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        AndroidKeyStoreForTests.install()
        app = RuntimeEnvironment.getApplication()
        // Its own account, so the chat store that another test left in this JVM is not reused.
        Profile.setUsername(app, "carol")
        Profile.setAddress(app, "pbx.test")
    }

    @Test
    fun theChatAndConversationListShowTheStoredConversation() {
        val repository = MessageRepository.getInstance(app)
        // The inserts finish before any view model is built.
        runBlocking {
            // The !! fails the test at once if insertUser gives null.
            val bob = repository.insertUser(User("bob", "pbx.test"))!!
            val conversation = repository.findOrCreateConversation(null, bob)
            // The timestamps are 1000 and 2000 ms, and the assertion below expects "first" then
            // "second".
            repository.insertMessage(Message("m1", conversation.uid, Date(1_000), "first", 0, "", true, false, bob.uid, false))
            repository.insertMessage(Message("m2", conversation.uid, Date(2_000), "second", 0, "", true, false, bob.uid, false))
        }
        val extras = Bundle().apply {
            putString("other_id", "bob")
            putString("serverName", "pbx.test")
            putBoolean("isMUC", false)
        }
        // The store is new, so each get below builds its view model through the factory.
        val provider = ViewModelProvider(ViewModelStore(), ViewModelFactoryHelper.create(app, extras))

        val chat = provider.get(MessageListViewModel::class.java)
        var shown: List<MessageDetails> = emptyList()
        // observeForever is used because the test has no lifecycle owner.
        chat.getMessages().observeForever { shown = it }
        // The LiveData fills only after main-looper tasks run, so the assertion waits for both
        // messages.
        idleUntil { shown.size == 2 }
        assertEquals(listOf("first", "second"), shown.map { it.message.body })
        assertEquals("bob", chat.getRoomId())

        val list = provider.get(ConversationListViewModel::class.java)
        var conversations: List<ConversationDetails> = emptyList()
        list.conversationList.observeForever { conversations = it }
        idleUntil { conversations.isNotEmpty() }
        // A conversation without a user maps to null and would fail this comparison.
        assertEquals(listOf("bob"), conversations.map { it.user?.id })
    }

    /**
     * Runs the main looper's pending tasks and sleeps 20 ms between checks, for up to about 5 s
     * (roughly 250 rounds). On timeout it returns quietly, which leaves the next assertion to
     * fail.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
