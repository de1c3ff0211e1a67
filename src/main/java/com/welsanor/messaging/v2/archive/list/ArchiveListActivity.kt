/*
 * Shows archived conversations in a list fed by the view model's conversation LiveData, keeping a
 * copy of the adapter's committed list so taps and long presses can map positions to
 * conversations. Each commit may adjust the scroll position, draft changes redraw a single row,
 * and read broadcasts and every resume ask the view model to reload. A tap opens the message
 * screen for that conversation. A long press opens an actions dialog whose first entry unarchives
 * the chosen conversation and resets its unread count.
 */
package com.welsanor.messaging.v2.archive.list

import androidx.appcompat.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsiplibrary.presence.PresenceHelper
import com.welsanor.messaging.R
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.v2.activity.IMBaseActivity
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.message.list.MessageListActivity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import unnamed.AppUtils
import androidx.core.content.ContextCompat
import unnamed.OnItemClickListener
import kotlin.collections.emptyList
import unnamed.Logger2
import unnamed.MessageEvent
import unnamed.UpdateEvent
import unnamed.ViewModelFactoryHelper

class ArchiveListActivity : IMBaseActivity(), OnItemClickListener {

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: ArchiveListAdapter
    private var toolbar: Toolbar? = null
    /**
     * Becomes true on the first drag and is never reset here; from then on updates no longer force
     * the list back to the top.
     */
    private var isUserScrolling = false
    private var optionsDialog: AlertDialog? = null
    /**
     * Set by a long press and read by the dialog callback; cleared once the conversation is
     * unarchived.
     */
    private var selectedDetails: ConversationDetails? = null
    /**
     * Starts empty and is replaced only inside the adapter's commit callback, so it never runs
     * ahead of what is displayed.
     */
    private var conversations: List<ConversationDetails> = emptyList()

    private val listObserver = Observer<List<ConversationDetails>> {
        onListChanged(it)
    }

    private fun onListChanged(newList: List<ConversationDetails>) {
        // Captured before the callback overwrites conversations, so scrollAfterUpdate can compare
        // the previous head with the new one.
        val temp = conversations
        // The callback runs only after the adapter has committed the new list, so scroll positions
        // refer to the new rows and conversations stays in step with the displayed rows.
        mAdapter.submitList(newList) {
            conversations = newList
            scrollAfterUpdate(temp, newList)
        }
    }

    private val handler = Handler()
    private fun scrollAfterUpdate(
        temp: List<ConversationDetails>,
        newList: List<ConversationDetails>
    ) {
        // On first launch, while the user has not dragged, every commit jumps to the top.
        // Otherwise, if for example the old head uid is "a" and the new head is "b", the first
        // visible row is re-requested.
        val isFirstLaunch = AppUtils.isFirstLaunch(this)
        if (isFirstLaunch && !isUserScrolling) {
            mRecyclerView.scrollToPosition(0)
        } else if (temp.isNotEmpty() && newList.isNotEmpty() &&
            temp[0].conversation?.uid != newList[0].conversation?.uid) {
            // Keep the first visible row in place when the head of the list changes
            val layoutManager = mRecyclerView.layoutManager as LinearLayoutManager
            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
            Logger2.debug("findFirstVisibleItemPosition: $firstVisibleItemPosition")
            // A position of 0 (already at the top) or -1 (no row visible) issues no scroll.
            if (firstVisibleItemPosition > 0) {
                mRecyclerView.scrollToPosition(firstVisibleItemPosition)

            }

        }
    }

    private val viewModel by viewModels<ArchiveListViewModel> { ViewModelFactoryHelper.create(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.archive_list_fragment)

        initView()

        toolbar?.setTitle(getString(R.string.archive))

        // Shows an already loaded list at once; conversations is filled only when the observer
        // below commits.
        viewModel.conversationList.value?.let { mAdapter.submitList(it) }
        viewModel.conversationList.observe(this, listObserver)
        // Drafts emits a conversation id, and only that row is redrawn.
        viewModel.drafts.observe(this, androidx.lifecycle.Observer {
            it?.let { refreshItem(it) }
        })
        // Paired with the unregister call in onDestroy; both must use the same receiver instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            readReceiver,
            IntentFilter("com.welsanor.messaging.get.messages.GetMessagesManager.BROADCAST_MESSAGE_IS_READ")
        )
        // Presence updates are observed only when this check passes; each update hands the whole
        // map to the adapter.
        if (AppUtils.isLoginVersionAtLeast53(this)) {

            PresenceHelper.getInstance(this)
                .presenceData.observe(
                    this,
                    androidx.lifecycle.Observer<HashMap<String, JSONObject>> { map ->
                        Logger2.info("presence Map updated : ")
                        mAdapter.setPresenceStates(map)
                    })
        }




    }

    private fun initView() {
        Logger2.debug("initView")
        val toolbar = findViewById<Toolbar>(R.id.tb_chat_list)
        toolbar.background = ContextCompat.getDrawable(this, R.color.colorPrimary)
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setTitle(getString(R.string.archive))

        }
        toolbar.setNavigationOnClickListener { v ->
            onBackClicked(
                v
            )
        }
        // Kept in the field so onCreate can set the title after initView returns.
        this.toolbar = toolbar
        mRecyclerView = findViewById(R.id.chatsList)
        mAdapter = ArchiveListAdapter(this, viewModel)
        mAdapter.setOnItemClickListener(this)
        // Must come before the adapter is attached on the next line, because RecyclerView rejects
        // changing stable ids once the adapter has registered observers.
        mAdapter.setHasStableIds(true)
        mRecyclerView.adapter = mAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        // With no animator, changed rows are redrawn in place without animation.
        mRecyclerView.itemAnimator = null
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.addItemDecoration(
            androidx.recyclerview.widget.DividerItemDecoration(
                this, androidx.recyclerview.widget.DividerItemDecoration.VERTICAL
            )
        )
        // Only the dragging state counts as user scrolling; programmatic scrolls do not set the
        // flag.
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isUserScrolling = true
                }
            }
        })
    }

    private fun onBackClicked(v: View) {
        finish()
    }

    /**
     * The view model returns -1 for an id not in its list, in which case nothing is redrawn.
     */
    private fun refreshItem(id: String) {
        val index = viewModel.indexOfConversation(id)
        if (index > -1) {
            mAdapter.notifyItemChanged(index)
        }
    }

    private val readReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.welsanor.messaging.get.messages.GetMessagesManager.BROADCAST_MESSAGE_IS_READ") {
                viewModel.triggerReload()
            }
        }
    }
    /**
     * The dialog is dismissed here so its window does not outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        Logger2.debug("ConversationListFragment onDestroy called")
        LocalBroadcastManager.getInstance(this).unregisterReceiver(readReceiver)
        dismissDialog()
        viewModel.conversationList.removeObserver(listObserver)
        viewModel.flag.removeObservers(this)
        viewModel.count.removeObservers(this)
    }

    /**
     * A null isGroup counts as a one-to-one chat, so user id and server are used; missing ids or
     * domains are passed as empty strings.
     */
    private fun deleteConversation() {
        selectedDetails?.let {
            val group = it.conversation?.isGroup ?: false
            val id = if (group) it.group?.id else it.user?.id
            val xmppDomain = if (group) it.group?.serverName else it.user?.serverName
            viewModel.unArchiveConversation(it, group)
            Messaging.getInstance().resetConversationUnread(this, id ?: "", xmppDomain ?: "")
            selectedDetails = null
        }
    }

    private fun onOptionSelected(dialog: DialogInterface, which: Int) {
        // Index 0 is the first entry of the array returned by getUnarchiveActions; any other index
        // is only logged.
        when (which) {
            0 -> {
                deleteConversation()

            }
            else -> {
                Logger2.info("Invalid selection")
            }
        }
    }

    private fun dismissDialog() {
        optionsDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        // Cleared even when the dialog was already closed, so a later dismiss does nothing.
        optionsDialog = null
    }

    private val optionClickListener = DialogInterface.OnClickListener { dialog, which ->
        onOptionSelected(dialog, which)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateEvent(event: UpdateEvent) {
        when (event.command) {

            UpdateEvent.COMMAND.RECEIVED_START_GET_MEMBERS -> {

            }

            UpdateEvent.COMMAND.RECIEVED_GET_MEMBERS_COMPLETE -> {

            }

            UpdateEvent.COMMAND.REFRESH_BUBBLE_HAND_RAISE -> {

            }

            else -> {

            }
        }

    }

    override fun onItemClick(view: View, position: Int) {
        // The position indexes the list last committed by the adapter in onListChanged, the same
        // list the adapter displays.
        val conversationDetails = conversations[ position ]
        val isGroup = conversationDetails.conversation?.isGroup
        val intent = Intent(this, MessageListActivity::class.java)
        // Passes an empty forward message id together with the tapped conversation's details.
        intent.putExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID", "")
        intent.putExtra("conversation_detail", conversationDetails)
        startActivity(intent)
    }

    override fun onItemLongClick(view: View, position: Int) {

        // Records the pressed conversation so the dialog callback can act on it after the dialog
        // closes.
        val conversationDetails = conversations.get(position).also { selectedDetails = it }
        val id = if (conversationDetails.conversation?.isGroup == true)
            conversationDetails.group?.id else conversationDetails.user?.id
        val xmppDomain = if (conversationDetails.conversation?.isGroup == true)
            conversationDetails.group?.serverName else conversationDetails.user?.serverName
        val builder = AppUtils.createAlertDialogBuilder(this)
        // The action list depends on whether the conversation is a group and on its target group
        // uid; the created dialog is stored so dismissDialog can close it.
        builder.setItems(
            viewModel.getUnarchiveActions(
                conversationDetails.conversation?.isGroup ?: false,
                conversationDetails.conversation?.targetGroupUid
            ),
            optionClickListener
        ).create().also { optionsDialog = it }.show()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        Logger2.debug("onMessageEvent: ${event.method} ")


    }

    override fun getThemeColor(): Int {
        // Returns a color resource id, not a resolved color value.
        return R.color.colorPrimaryDark
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every return to the foreground, for example after coming back from the
        // message screen.
        viewModel.triggerReload()
    }
}
