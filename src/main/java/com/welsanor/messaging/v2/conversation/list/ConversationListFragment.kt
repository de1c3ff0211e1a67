/*
 * Shows the user's conversations in a RecyclerView fed by ConversationListViewModel. That model's
 * LiveData for the list, title, navigation flag and draft drive the adapter and toolbar. The same
 * screen serves as a target picker when its host is FrsipShareToActivity. A tap opens
 * MessageListActivity with the chosen ConversationDetails and any forward id or shared files. A
 * long press stores the row in selectedDetails and shows a menu that leads to archiving, leaving
 * the group or a delete confirmation. Listeners are added in onViewCreated and onResume and
 * removed in onDestroyView and onDestroy.
 */
package com.welsanor.messaging.v2.conversation.list

import androidx.appcompat.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsiplibrary.presence.PresenceHelper
import com.welsanor.messaging.R
import com.welsanor.messaging.activities.FrsipShareToActivity
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.model.MessageInfoPrefs
import com.welsanor.messaging.v2.broadcast.BroadcastListActivity
import com.welsanor.messaging.v2.create.conversation.CreateConversationActivity
import com.welsanor.messaging.v2.create.conversation.UChatCreateConversationActivity
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.message.list.MessageListActivity
import com.welsanor.messaging.v2.search.SearchActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import unnamed.AppUtils
import androidx.core.content.ContextCompat
import unnamed.DeviceFeatures
import unnamed.Logger2
import unnamed.MessageEvent
import unnamed.OnItemClickListener
import unnamed.UpdateEvent
import unnamed.ViewModelFactoryHelper

/**
 * Implements OnItemClickListener so the adapter can report taps and long presses by adapter
 * position.
 */
class ConversationListFragment : Fragment(), OnItemClickListener {

    private lateinit var mRecyclerView: RecyclerView
    private var toolbar: Toolbar? = null
    private lateinit var mAdapter: ConversationListAdapter
    /**
     * Set to true the first time the user drags the list and never reset here. While it is false
     * on a first launch, every list update jumps back to the top.
     */
    private var scrolledByUser = false
    /**
     * Holds the last dialog shown (long-press menu, chat options or delete confirmation), so
     * closeDialog can dismiss it in onDestroy. Showing a new dialog replaces the reference.
     */
    private var dialog: AlertDialog? = null
    /**
     * Row picked by the last long press. The menu actions read it, and clearConversation and the
     * delete confirmation set it back to null.
     */
    private var selectedDetails: ConversationDetails? = null
    /**
     * Also serves as the previous list when a new one arrives, so scrollAfterUpdate can compare
     * the first rows before and after.
     */
    private var conversations: List<ConversationDetails> = emptyList()
    private val handler = Handler()

    /**
     * The factory needs the Application, so the !! throws if the model is first read while the
     * fragment has no activity.
     */
    private val mViewModel by viewModels<ConversationListViewModel> {
        ViewModelFactoryHelper.create(activity?.application!!)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on every resume so changes made on other screens show up. Registration is
        // guarded because onResume can run many times, while unregister happens only once in
        // onDestroy.
        mViewModel.refresh()
        val eventBus = EventBus.getDefault()
        if(!eventBus.isRegistered(this)){
            eventBus.register(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView(view)

        if (activity is FrsipShareToActivity) {
            val forwardMessage = (activity as FrsipShareToActivity).forwardMsgId
            // In share mode the view model gets tab 4 when a forward message id is present and tab
            // 5 otherwise. Any other host gets tab 0.
            mViewModel.selectTab(if (forwardMessage.isNullOrEmpty()) 5 else 4)
        } else {
            mViewModel.selectTab(0)
        }

        // Pushes an already loaded list to the adapter at once, for example when the view is
        // recreated, before the observer below runs.
        if (mViewModel.conversationList.value != null) {
            mAdapter.submitList(mViewModel.conversationList.value!!)
        }
        mViewModel.conversationList.observe(viewLifecycleOwner, listObserver)
        mViewModel.title.observe(viewLifecycleOwner, Observer<Int> { updateTitle(it) })
        mViewModel.getOptionsFlagLiveData().observe(viewLifecycleOwner, Observer<Boolean> { updateNavigation(it) })
        // A draft change only rebinds that conversation's row through scrollToConversation.
        mViewModel.draft.observe(viewLifecycleOwner, Observer<String?> { scrollToConversation(it) })

        // Tied to the view lifecycle: it is unregistered in onDestroyView, so each new view
        // registers it again.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            messageReadReceiver,
            IntentFilter("com.welsanor.messaging.get.messages.GetMessagesManager.BROADCAST_MESSAGE_IS_READ")
        )
        // Presence is tracked only when the login version is at least 53. Each update hands the
        // adapter the whole map.
        if (AppUtils.isLoginVersionAtLeast53(context)) {
            PresenceHelper.getInstance(requireContext()).presenceData.observe(viewLifecycleOwner, Observer<HashMap<String, JSONObject>> {
                Logger2.warn("presence Map updated : ")
                mAdapter.presenceMap = it
            }
            )
        }
    }

    override fun onItemClick(view: View, position: Int) {
        // Positions index into `conversations`, which onConversationsChanged assigns each time the
        // adapter has committed a submitted list.
        val details: ConversationDetails = conversations[position]
        // A missing conversation counts as a one-to-one chat.
        val isGroup = details.conversation?.isGroup ?: false
        var forwardMsgId = ""
        var filesToShare: ArrayList<String?>? = null
        if (activity is FrsipShareToActivity) {
            val shareToActivity = activity as FrsipShareToActivity
            // In share mode, a group whose target group uid fails canExitGroup is refused with a
            // toast and nothing is opened.
            if (isGroup && !mViewModel.canExitGroup(details.conversation?.targetGroupUid)) {
                val toast = Toast.makeText(requireActivity(), R.string.share_to_group_no_access, Toast.LENGTH_LONG)
                toast.show()
                toast.show()
                return
            }

            // The forward id defaults to an empty string, so that extra is always present. Files
            // are attached only when the list is non-empty.
            if (shareToActivity.isForwarding) {
                forwardMsgId = shareToActivity.forwardMsgId
            }
            if (shareToActivity.filesToShare.isNotEmpty()) {
                filesToShare = shareToActivity.filesToShare
            }
        }
        val intent = Intent(requireActivity(), MessageListActivity::class.java)
        intent.putExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID", forwardMsgId)
        intent.putExtra("conversation_detail", details)
        if (filesToShare != null && filesToShare.isNotEmpty()) {
            intent.putExtra("filesToBeShared", filesToShare)
        }
        startActivity(intent)
        // The share host finishes after handing off, so Back from the message list does not return
        // to the picker.
        if (activity is FrsipShareToActivity) {
            (activity as FrsipShareToActivity).finish()
        }
    }

    override fun onItemLongClick(view: View, position: Int) {
        val details = conversations[position]
        selectedDetails = details

        val targetUid = if (details.conversation?.isGroup == true) details.group?.id else details.user?.id
        val serverName = if (details.conversation?.isGroup == true) details.group?.serverName else details.user?.serverName

        // The menu entries depend on the group flag and target group uid. The chosen index goes to
        // optionsListener, which acts on selectedDetails.
        dialog = AppUtils.createAlertDialogBuilder(activity)
            .setItems(mViewModel.getMenuItems(details.conversation?.isGroup ?: false, details.conversation?.targetGroupUid), optionsListener)
            .create()
        dialog?.show()
    }

    /**
     * Sticky, so the last posted MessageEvent is delivered as soon as the fragment registers in
     * onResume, on the main thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        Logger2.debug("onMessageEvent: ")

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateEvent(event: UpdateEvent) {

    }


    /**
     * Only search and new_chat are consumed; returning false for anything else lets the host
     * handle it. In share mode, search carries the forward id and files along and then finishes
     * the share activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        var consumed = false

        if (item.itemId == R.id.search) {
            consumed = true
            val intent = Intent(activity, SearchActivity::class.java)
            if (activity is FrsipShareToActivity) {
                val shareToActivity = activity as FrsipShareToActivity
                intent.putExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID", shareToActivity.forwardMsgId)
                intent.putExtra("filesToBeShared", shareToActivity.filesToShare)
                startActivity(intent)
                shareToActivity.finish()
            } else {
                startActivity(intent)
            }
        } else if (item.itemId == R.id.new_chat) {
            consumed = true
            // Single chat mode goes straight to CreateConversationActivity with type 1. Otherwise
            // the user picks from the chat options dialog.
            if (DeviceFeatures.isSingleChatMode(
                    requireContext()
                )
            ) {
                val intent = Intent(activity, CreateConversationActivity::class.java)
                intent.putExtra("CreateConversationActivity.TYPE", 1)
                startActivity(intent)
            } else {
                showChatOptions()
            }
        }
        return consumed
    }

    /**
     * The index comes from the showChatOptions array. Index 2 opens the broadcast lists, and that
     * entry exists only when broadcast lists exist. Index 0 creates with type 0, and index 1 with
     * type 1. For example, which = 1 on a UChat device opens UChatCreateConversationActivity with
     * type 1.
     */
    private fun openCreateOption(di: DialogInterface?, which: Int) {
        di?.dismiss()
        if (which == 2) {
            val listIntent = Intent(activity, BroadcastListActivity::class.java)
            startActivity(listIntent)
            return
        }
        val intent =
            Intent(activity, if (DeviceFeatures.isUChat()) UChatCreateConversationActivity::class.java else
                CreateConversationActivity::class.java)
        intent.putExtra("CreateConversationActivity.TYPE", if (which == 0) 0 else 1)
        startActivity(intent)
    }

    private val optionsListener = DialogInterface.OnClickListener { _, which -> optionSelected(which) }

    /**
     * There are two menu layouts, chosen by isDisabledFeature. When it is true, index 0 leaves an
     * exitable group and otherwise archives, and index 1 always archives. When it is false, index
     * 0 leaves an exitable group and otherwise asks to delete. Any other index only logs a
     * warning, and a null selectedDetails does nothing.
     */
    private fun optionSelected(which: Int) {
        if (AppUtils.isDisabledFeature(context)) {
            when (which) {
                0 -> selectedDetails?.let {
                    val isGroup = it.conversation?.isGroup ?: false
                    if (isGroup) {
                        if (mViewModel.canExitGroup(it.conversation?.targetGroupUid)) {
                            leaveGroup()
                        } else {
                            clearConversation()
                        }
                    } else {
                        clearConversation()
                    }
                }
                1 -> clearConversation()
                else -> Logger2.warn("Invalid selection")
            }
        } else {
            when (which) {
                0 -> selectedDetails?.let {
                    val isGroup = it.conversation?.isGroup ?: false
                    if (isGroup) {
                        if (mViewModel.canExitGroup(it.conversation?.targetGroupUid)) {
                            leaveGroup()
                        } else {
                            showDeleteConfirmation()
                        }
                    } else {
                        showDeleteConfirmation()
                    }
                }
                else -> Logger2.warn("Invalid selection")
            }
        }
    }

    private val listObserver = Observer<List<ConversationDetails>> { onConversationsChanged(it) }
    private fun onConversationsChanged(newList: List<ConversationDetails>) {
        // The old list is captured before submitting. The commit callback runs once the diff is
        // applied, so conversations and any scroll match what the adapter shows.
        val temp = conversations
        mAdapter.submitList(newList) {
            conversations = newList
            scrollAfterUpdate(temp, newList)
        }
    }




    /**
     * On a first launch, until the user drags, every update jumps to the top. Otherwise, when both
     * lists are non-empty and the first row's uid changed, it re-scrolls to the first visible
     * position if that is above 0. Example: the user sits with position 3 first on screen and a
     * message moves another chat to the top; scrollToPosition(3) keeps that spot. At position 0
     * nothing is done, so the new top row shows. The context check skips all this once the
     * fragment is detached.
     */
    private fun scrollAfterUpdate(temp: List<ConversationDetails>, newList: List<ConversationDetails>) {
        if (context != null) {
            val firstLaunch = AppUtils.isFirstLaunch(requireContext())
            if (firstLaunch && !scrolledByUser) {
                mRecyclerView.scrollToPosition(0)
            } else if (temp.isNotEmpty() && newList.isNotEmpty()) {
                if (temp[0].conversation?.uid != newList[0].conversation?.uid) {
                    val firstVisiblePosition = (mRecyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                    Logger2.debug("findFirstVisibleItemPosition: $firstVisiblePosition")
                    if (firstVisiblePosition > 0) {
                        mRecyclerView.scrollToPosition(firstVisiblePosition)
                    }
                }
            }
        }
    }

    fun showChatOptions() {
        val options = resources.getStringArray(R.array.chat_list_options)
        val groupLists = MessageInfoPrefs.getBroadcastList(activity)
        // Without broadcast lists only the first two options appear, so openCreateOption can
        // receive index 2 only when lists exist.
        val allOptions = if (groupLists.size == 0) arrayOf(options[0], options[1]) else options
        dialog = AppUtils.createAlertDialogBuilder(activity)
            .setItems(allOptions) { di, which -> openCreateOption(di, which) }
            .create()
        dialog?.show()
    }

    /**
     * Any read broadcast triggers a full refresh of the list from the view model.
     */
    private val messageReadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("com.welsanor.messaging.get.messages.GetMessagesManager.BROADCAST_MESSAGE_IS_READ" == intent.action) {
                mViewModel.refresh()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_toolbar_chat_list, menu)
        if (activity is FrsipShareToActivity) {
            // Creating a new chat is not offered while picking a share target.
            menu.findItem(R.id.new_chat).setVisible(false)
        }
        super.onCreateOptionsMenu(menu, inflater)

    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, bundle: Bundle?): View? {
        return inflater.inflate(R.layout.chat_list_fragment_v2, null)
    }

    override fun onDestroyView() {
        // Unregisters before super so requireContext still has an attached context.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(messageReadReceiver)
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger2.debug("ConversationListFragment onDestroy called")
        // Dismisses a dialog that is still showing so it does not outlive the fragment.
        closeDialog()

        mViewModel.conversationList.removeObserver(listObserver)
        mViewModel.getOptionsFlagLiveData().removeObservers(requireActivity())
        mViewModel.title.removeObservers(requireActivity())
        // Pairs with the guarded registration in onResume.
        EventBus.getDefault().unregister(this)
    }

    private fun closeDialog() {
        dialog?.let {
            if (it.isShowing) it.dismiss()
        }
        dialog = null
    }

    private fun setupView(view: View) {
        Logger2.debug("initView")
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true)

        val toolbar: Toolbar = view.findViewById(R.id.tb_chat_list)
        toolbar.background = ContextCompat.getDrawable(requireActivity(), R.color.colorPrimary)
        if (activity is FrsipShareToActivity) {
            toolbar.title = getString(R.string.forward_message_to)
            val shareActivity = activity as FrsipShareToActivity
            // Forwarding shows the forward title, and plain sharing shows the share title. Tapping
            // navigation finishes the share activity.
            toolbar.title = getString(if (shareActivity.isForwarding) R.string.forward_message_to else R.string.share_to)
            val actionBar = shareActivity.supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
            toolbar.setNavigationOnClickListener { shareActivity.finish() }
        }
        // Making this toolbar the support action bar puts the inflated options menu on it.
        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
        }
        this.toolbar = toolbar

        mRecyclerView = view.findViewById(R.id.chatsList)
        // Stable ids make the adapter key rows by getItemId instead of position. Setting the
        // animator to null turns off change animations when rows are rebound.
        mAdapter = ConversationListAdapter(requireActivity(), mViewModel)
        mAdapter.onItemClickListener = this
        mAdapter.setHasStableIds(true)
        mRecyclerView.adapter = mAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        mRecyclerView.itemAnimator = null
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Only a drag sets the flag; scrolls started from code do not.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    scrolledByUser = true
                }
            }
        })
    }



    /**
     * The flag decides whether the Up arrow shows. This listener replaces any earlier navigation
     * listener, including the one from setupView that finishes the share activity, and returns the
     * view model to tab 0.
     */
    private fun updateNavigation(enabled: Boolean?) {
        if (activity is AppCompatActivity) {
            val cab = (activity as AppCompatActivity).supportActionBar
            cab?.setDisplayHomeAsUpEnabled(enabled!!)
        }
        toolbar?.setNavigationOnClickListener {
            mViewModel.selectTab(0)
        }
    }

    private fun updateTitle(@StringRes type: Int?) {
        // The value is a string resource id; a null value throws at the !!.
        toolbar?.setTitle(getString(type!!))
    }

    /**
     * Archives the selected row and resets its unread count using the group id and server for
     * groups, or the user id and server otherwise. Missing values become empty strings. The
     * selection is then cleared.
     */
    fun clearConversation() {
        selectedDetails?.let {
            val isGroup = it.conversation?.isGroup ?: false
            val targetUid = if (isGroup) it.group?.id else it.user?.id
            val serverName = if (isGroup) it.group?.serverName else it.user?.serverName

            mViewModel.archiveConversation(it, isGroup)
            Messaging.getInstance().resetConversationUnread(requireActivity(), targetUid ?: "", serverName ?: "")
            selectedDetails = null
        }
    }

    /**
     * Acts only on groups and leaves selectedDetails set after the call.
     */
    fun leaveGroup() {
        selectedDetails?.let {
            val isGroup = it.conversation?.isGroup ?: false
            val targetUid = if (isGroup) it.group?.id else it.user?.id
            val serverName = if (isGroup) it.group?.serverName else it.user?.serverName

            if (isGroup) {
                mViewModel.leaveGroup(requireActivity(), targetUid ?: "", serverName ?: "")
            }
        }
    }

    /**
     * The title and message are the same for groups and chats; only the positive label differs,
     * delete for groups and clear otherwise. Cancel just dismisses and keeps the selection.
     */
    private fun showDeleteConfirmation() {
        selectedDetails?.let {
            val isGroup = it.conversation?.isGroup ?: false
            val targetUid = if (isGroup) it.group?.id else it.user?.id
            val serverName = if (isGroup) it.group?.serverName else it.user?.serverName

            dialog = AppUtils.createAlertDialogBuilder(activity)
                .setTitle(R.string.delete_group)
                .setMessage(R.string.delete_group_message)
                .setNegativeButton(R.string.cancel) { di: DialogInterface, _: Int -> di.dismiss() }
                .setPositiveButton(if (isGroup) R.string.delete else R.string.clear) { di: DialogInterface?, which: Int ->
                    mViewModel.deleteConversation(it, isGroup)
                    Messaging.getInstance().resetConversationUnread(requireActivity(), targetUid ?: "", serverName ?: "")
                    selectedDetails = null
                }
                .create()
            dialog?.show()
        }
    }

    private fun scrollToConversation(draft: String?) {
        // A result of -1 means the draft matched no conversation, so nothing is rebound. A null
        // draft throws at the !!.
        val index = mViewModel.indexOfConversation(draft!!)
        if (index > -1) {
            mAdapter.notifyItemChanged(index)
        }
    }


}
