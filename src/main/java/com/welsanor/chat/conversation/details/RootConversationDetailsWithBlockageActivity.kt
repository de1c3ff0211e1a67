/*
 * Shows a contact's name, address and avatar, and lets the user block or unblock instant messages,
 * calls, or both for that contact. Each button click sets a block type on the single shared
 * blockItem and then calls blockContact or unblockContact. Those show the progress bar and pass
 * the item to BlockListActions. Both callback outcomes end in updateBlockButtons, which rereads
 * the stored block state for jid from MessageInfoPrefs, relabels and rewires the three buttons,
 * and hides the progress bar. onCreate must bind the buttons and set jid before its first call to
 * updateBlockButtons.
 */
package com.welsanor.chat.conversation.details

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.model.BlockItem
import com.welsanor.messaging.model.MessageInfoPrefs
import welsanor.com.root.R
import org.linphone.RootApplication
import unnamed.AddressUtils
import unnamed.AvatarLoader
import unnamed.BlockListActions

class RootConversationDetailsWithBlockageActivity : AppCompatActivity() {

    lateinit var contactPicture: ImageView
    lateinit var blockIm: Button
    lateinit var blockCall: Button
    lateinit var blockAll: Button
    lateinit var nameText: TextView
    lateinit var jidText: TextView
    lateinit var progressBarLoading: ProgressBar
    /**
     * Address of the contact, read from the launching intent in onCreate; updateBlockButtons looks
     * up the stored block state by this value.
     */
    var jid: String = ""
    /**
     * One item is reused for every block and unblock request, and only blockType changes between
     * clicks; the two addresses and the empty texts are filled once in onCreate.
     */
    val blockItem = BlockItem()

    /**
     * The listeners are kept as fields so updateBlockButtons can switch a button between its block
     * and unblock action without building new listeners on each refresh.
     */
    private val blockCallListener: View.OnClickListener = View.OnClickListener { view -> onBlockCallClick(view) }
    private val unblockCallListener: View.OnClickListener = View.OnClickListener { view -> onUnblockCallClick(view) }
    private val blockImListener: View.OnClickListener = View.OnClickListener { view -> onBlockImClick(view) }
    private val unblockImListener: View.OnClickListener = View.OnClickListener { view -> onUnblockImClick(view) }
    private val blockAllListener: View.OnClickListener = View.OnClickListener { view -> onBlockAllClick(view) }
    private val unblockAllListener: View.OnClickListener = View.OnClickListener { view -> onUnblockAllClick(view) }

    private fun onBlockAllClick(view: View) {
        blockItem.blockType = BlockItem.BlockType.All
        blockContact()
    }

    private fun onBlockCallClick(view: View) {
        blockItem.blockType = BlockItem.BlockType.Call
        blockContact()
    }

    private fun onBlockImClick(view: View) {
        blockItem.blockType = BlockItem.BlockType.IM
        blockContact()
    }

    private fun onUnblockAllClick(view: View) {
        blockItem.blockType = BlockItem.BlockType.All
        unblockContact()
    }

    private fun onUnblockCallClick(view: View) {
        blockItem.blockType = BlockItem.BlockType.Call
        unblockContact()
    }

    private fun onUnblockImClick(view: View) {
        blockItem.blockType = BlockItem.BlockType.IM
        unblockContact()
    }

    /**
     * Relies on blockItem.blockType having just been set by a click handler. The spinner shown
     * here is hidden by updateBlockButtons, which both outcomes call, so the buttons match the
     * stored state even after a failed request.
     */
    fun blockContact() {
        progressBarLoading.visibility = View.VISIBLE
        BlockListActions.companion.addBlockItem(this, blockItem, object : BlockListActions.BlockCallback {
            override fun onSuccess() {
                updateBlockButtons()
            }

            override fun onFailure() {
                Toast.makeText(this@RootConversationDetailsWithBlockageActivity, getString(R.string.block_failed_message), Toast.LENGTH_LONG).show()
                updateBlockButtons()
            }

        })
    }

    /**
     * Every button starts in its block state, and then each stored block overrides it. For
     * example, if IM and Call are blocked but All is not, both buttons show unblock and Block all
     * is hidden.
     */
    private fun updateBlockButtons() {
        // update block buttons
        val imBlocked: BlockItem? = MessageInfoPrefs.getBlockItem(this, jid, BlockItem.BlockType.IM)
        val callBlocked: BlockItem? = MessageInfoPrefs.getBlockItem(this, jid, BlockItem.BlockType.Call)
        val allBlocked = MessageInfoPrefs.getBlockItem(this, jid, BlockItem.BlockType.All)
        blockIm.setText(R.string.block_im)
        blockCall.setText(R.string.block_call)
        blockAll.setText(R.string.block_all)
        blockIm.setOnClickListener(blockImListener)
        blockCall.setOnClickListener(blockCallListener)
        blockAll.setOnClickListener(blockAllListener)

        blockIm.visibility = View.VISIBLE
        blockCall.visibility = View.VISIBLE
        blockAll.visibility = View.VISIBLE

        if (imBlocked != null) {
            blockIm.setOnClickListener(unblockImListener)
            blockIm.setText(R.string.unblock_im)
            // Block all is offered only while neither single type is blocked.
            blockAll.visibility = View.GONE
        }
        if (callBlocked != null) {
            blockCall.text = getString(R.string.unblock_call)
            blockCall.setOnClickListener(unblockCallListener)
            blockAll.visibility = View.GONE
        }
        // Checked last so it wins over the two branches above: once All is blocked, the IM and
        // Call buttons are hidden whatever their own state, and only Unblock all is left.
        if (allBlocked != null) {
            blockIm.visibility = View.GONE
            blockCall.visibility = View.GONE
            blockAll.visibility = View.VISIBLE
            blockAll.setOnClickListener(unblockAllListener)
            blockAll.setText(R.string.unblock_all)
        }
        progressBarLoading.visibility = View.GONE
    }

    /**
     * Works like blockContact but removes the item of the currently set type, refreshing the
     * buttons on either outcome.
     */
    fun unblockContact() {
        progressBarLoading.visibility = View.VISIBLE
        BlockListActions.companion.removeBlockItem(this, blockItem, object : BlockListActions.BlockCallback {
            override fun onSuccess() {
                updateBlockButtons()

            }

            override fun onFailure() {
                Toast.makeText(this@RootConversationDetailsWithBlockageActivity, getString(R.string.unblock_failed_message), Toast.LENGTH_LONG).show()
                updateBlockButtons()
            }

        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_layout_conversation_details_with_blockage)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle("")
        val extras: Bundle? = getIntent().getExtras()
        // Extra key under which the caller passes the contact address.
        jid = extras?.getString("com.welsanor.messaging.application.MessagingApplication.JID").toString()
        blockIm = findViewById(R.id.block_chat)
        blockCall = findViewById(R.id.block_call)
        blockAll = findViewById(R.id.block_all)
        progressBarLoading = findViewById(R.id.loading_view)
        // Needs the three buttons, the progress bar and jid bound above. It reads only stored
        // state, so it can run before blockItem's addresses are filled in below.
        updateBlockButtons()

        contactPicture = findViewById(R.id.contactPicture)
        nameText = findViewById(R.id.name)
        jidText = findViewById(R.id.jid)
        nameText.setText((getApplication() as RootApplication).formatDisplayName(jid))
        jidText.setText(jid)

        blockItem.fromBareJid = jid
        // The user's own bare address, normalized, so the block item records both sides of the
        // conversation.
        blockItem.toBareJid = AddressUtils.normalizeAddress(Messaging.getInstance().getBareJid(this))
        blockItem.autoReplyMessage = ""
        blockItem.remarksString = ""
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == android.R.id.home) {
            // Back navigation runs here, but super still receives the item and its result is
            // returned.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the avatar is reloaded each time the screen comes back into
        // view, using the given drawable resource.
        AvatarLoader.loadAvatar(this, contactPicture, jid, R.drawable.uchat_incomingcall_avatar, false)
    }
}
