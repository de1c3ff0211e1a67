/*
 * Opens the one-to-one chat with bob for a profile set to alice on pbx.test and sends a text while
 * the XMPP connection is down. It then checks the stored state of the message, the list, the
 * cleared input field and the connection's pending queue. The view model and repository finish
 * their work asynchronously, so idleUntil pumps the main looper between checks.
 */
package com.welsanor.messaging.v2.message.list

import android.app.Application
import android.content.Intent
import android.widget.EditText
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.messaging.R
import com.welsanor.messaging.model.MessageState
import com.welsanor.messaging.util.XmppConnectionUtils
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.source.MessageRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import testsupport.TestFrsipAcuteApplication

/** Chat job: a text sent in a one-to-one chat while XMPP is not connected is stored, shown, and kept to go out once connected. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestFrsipAcuteApplication::class)
class MessageListActivityTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // The profile is set before the activity is built, so the chat screen reads these values
        // when it starts.
        Profile.setUsername(app, "alice")
        Profile.setAddress(app, "pbx.test")
    }

    @Test
    fun aTextSentWhileOfflineIsStoredShownAndKeptUntilConnected() {
        // The extras a chat notification opens the chat with.
        val intent = Intent(app, MessageListActivity::class.java)
            .putExtra("other_id", "bob")
            .putExtra("serverName", "pbx.test")
        // setup() takes the activity through create, start, resume and visible.
        val activity = Robolectric.buildActivity(MessageListActivity::class.java, intent).setup().get()
        var shown: List<MessageDetails> = emptyList()
        // observeForever keeps the LiveData active without a lifecycle owner, and shown always
        // holds the latest list.
        activity.mViewModel.getMessages().observeForever { shown = it }
        // Sending waits until the view model has resolved the conversation named by the extras.
        idleUntil { activity.mViewModel.getCurrentConversationDetails() != null }
        // The test only covers the offline path, so it first confirms there is no connection.
        assertFalse(XmppConnectionUtils.getInstance(app).isConnected)

        activity.findViewById<EditText>(R.id.sendText).setText("hello bob")
        activity.findViewById<FrameLayout>(R.id.flSend).performClick()

        val repository = MessageRepository.getInstance(app)
        // The message appears in the list before its stored state moves off Idle, so the wait
        // covers both conditions.
        idleUntil { shown.size == 1 && repository.getMessageDetailsByIdAsync(shown[0].message.messageId)?.message?.state != MessageState.Idle.value }
        val sent = shown.single().message
        assertEquals("hello bob", sent.body)
        assertFalse(sent.isIncoming)
        assertEquals("", activity.findViewById<EditText>(R.id.sendText).text.toString())
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.listMessages).adapter!!.itemCount)
        // Not Failed: the stanza waits for the connection, which sends it on log-in.
        assertEquals(MessageState.Sent.value, repository.getMessageDetailsByIdAsync(sent.messageId)!!.message.state)
        // The pending queue keeps the typed body under the message id, ready to send on log-in.
        assertEquals("hello bob", XmppConnectionUtils.getInstance(app).pendingMessages.getUserInput(sent.messageId))
    }

    /**
     * Alternates between idling the main looper and sleeping 20 ms, for about 250 rounds over 5000
     * ms at most. On timeout it returns silently, and the assertions that follow then fail.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
