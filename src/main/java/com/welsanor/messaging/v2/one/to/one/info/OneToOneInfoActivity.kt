/*
 * Shows the info page for a one-to-one conversation: contact name, id, department, job title,
 * presence, media count, mutual groups, a notification switch and actions to search history, open
 * media, clear the chat or switch numbers. onCreate binds views first, then wires the toolbar and
 * switch, then subscribes to the view model's LiveData, whose observers fill those views as data
 * arrives. Clicks on the bound rows all go through onClick, which sends each view id to a helper
 * that starts another screen or shows a dialog. A number picked in the number-switch bottom sheet
 * comes back as a fragment result and is handed to the view model to prepare a new conversation.
 */
package com.welsanor.messaging.v2.one.to.one.info

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.custom.views.PresenceView
import com.welsanor.frsiplibrary.presence.PresenceHelper
import com.welsanor.frsiplibrary.utilities.stripPhoneNumber
import com.welsanor.messaging.R
import com.welsanor.messaging.application.MessagingApplication
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.v2.activity.IMBaseActivity
import com.welsanor.messaging.v2.attachment.AttachmentActivity
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.mutual.groups.MutualGroupsActivity
import com.welsanor.messaging.v2.numberswitch.NumberSwitchBottomSheetDialog
import com.welsanor.messaging.v2.search.SearchActivity
import org.json.JSONObject
import unnamed.DeviceFeatures
import unnamed.Logger2
import unnamed.PermissionsFragment
import unnamed.PresenceState
import unnamed.AppUtils
import unnamed.ImUser
import unnamed.ViewModelFactoryHelper
import java.io.Serializable

class OneToOneInfoActivity : IMBaseActivity(), View.OnClickListener {


    /**
     * Read from the launching intent on first use; the intent must carry a ConversationDetails
     * under "conversation_detail", or the non-null cast fails when anything first touches this
     * property.
     */
    private val conversationDetail: ConversationDetails
            by lazy { intent.getSerializableExtra(
                "conversation_detail") as ConversationDetails }

    /**
     * The factory gets the application and the same intent extras, so the view model can build its
     * state from the data that launched this screen.
     */
    val viewModel: OneToOneInfoViewModel by viewModels {
        ViewModelFactoryHelper.create(
                application, intent.extras)
    }

    private lateinit var btnSwitchNumber: ImageButton
    private lateinit var rlSearchChatHistory: RelativeLayout

    private lateinit var rlMutualGroups: RelativeLayout
    private lateinit var mutualGroupsCount: TextView

    /**
     * Cached copy of the latest mutual group count, written by the mutualGroups observer, so
     * openMutualGroups can decide without reading LiveData.
     */
    private var mutualGroupsSize = 0

    private lateinit var mLayoutNotification: RelativeLayout
    private lateinit var mSwitchNotification: SwitchCompat

    private lateinit var departmentView: TextView
    private lateinit var jobTitleView: TextView
    lateinit var presenceView: PresenceView
    lateinit var mPermissionsValidator: PermissionsFragment
    private lateinit var clearMessage: TextView
    private var menu: Menu? = null
    private var presence: PresenceState? = null

    private lateinit var mToolbar: Toolbar
    private lateinit var avatar: ImageView
    private lateinit var etContactName: TextView
    private lateinit var etUserId: TextView
    private lateinit var rlMedia: RelativeLayout
    private lateinit var tvMediaCount: TextView
    private lateinit var rlDetail: RelativeLayout

    override fun getThemeColor(): Int {
        return R.color.colorPrimaryDark
    }

    /**
     * The fragment manager restores fragments when the activity is recreated, so an existing
     * fragment under the tag is reused instead of adding a second copy.
     */
    private fun initPermissionsValidator() {
        val fragmentManager = supportFragmentManager
        val tag = PermissionsFragment.fragmentTag
        val fragment = fragmentManager.findFragmentByTag(tag)
        if (fragment == null) {
            mPermissionsValidator = PermissionsFragment.newInstance()
            val transaction = fragmentManager.beginTransaction()
            transaction.add(mPermissionsValidator, PermissionsFragment.fragmentTag).commit()
        } else {
            mPermissionsValidator = fragment as PermissionsFragment
        }

    }

    /**
     * Reuses the group-deletion title and message strings; confirming clears this conversation
     * through the view model.
     */
    private fun showDeleteConversationDialog() {
        val inflater = layoutInflater
        val alertLayout = inflater.inflate(R.layout.alert_dialog_layout, null)

        // Create alert builder and set title and message fields
        val dialogBuilder =
                AppUtils.createAlertDialogBuilder(this)
        dialogBuilder
                .setTitle(R.string.delete_group)
                .setMessage(R.string.delete_group_message)

        // Set the positive and negative buttons
        dialogBuilder.run {
            setPositiveButton(
                    R.string.delete
            ) { _, _ ->
                viewModel.clearConversation {
                    setResult(1234)
                    finish()

                }
                // Runs as soon as clearConversation returns, whether or not its callback has run
                // yet, so the four LiveData streams stop updating views while the screen is
                // closing.
                removeObservers()
            }
            setNegativeButton(
                    R.string.cancel
            ) { dialog, _ -> dialog.dismiss() }

            setView(alertLayout)

            create().show()
        }
    }

    /**
     * The switch state and the saved setting are both keyed by the contact's id and server name.
     */
    private fun initNotificationSwitch() {
        mSwitchNotification = findViewById(R.id.scNotification)

        // The initial state is set before the listener is attached, so loading the stored value
        // does not write it straight back.
        mSwitchNotification.isChecked = Messaging.isUserNotificationEnabled(
                this,
                conversationDetail.user?.id,
                conversationDetail.user?.serverName
        )

        // Saves whatever state the switch now shows, so a direct tap and the row toggle below both
        // persist the same way.
        mSwitchNotification.setOnCheckedChangeListener { _, _ ->
            Messaging.setUserNotification(
                    this,
                    conversationDetail.user?.id, conversationDetail.user?.serverName,
                    mSwitchNotification.isChecked
            )
        }


        mLayoutNotification = findViewById(R.id.rlNotification)
        // Tapping anywhere on the row toggles the switch, and toggling fires the listener above.
        mLayoutNotification.setOnClickListener { mSwitchNotification.toggle() }

        // The row stays bound and wired even when hidden, so only its visibility depends on the
        // device feature.
        if (DeviceFeatures.isNotificationSettingHidden()) {
            mLayoutNotification.visibility = View.GONE
        }
    }

    private fun initToolbar() {
        mToolbar = findViewById(R.id.tb_chat_list)
        setSupportActionBar(mToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }

    /**
     * Must run before observeViewModel and onClick, since both use these views; all clickable
     * views share this activity as their listener.
     */
    private fun bindViews() {
        etContactName = findViewById(R.id.contact_name)
        etUserId = findViewById(R.id.user_id)
        clearMessage = findViewById(R.id.clearConversation)
        avatar = findViewById(R.id.contact_pic)
        presenceView = findViewById(R.id.user_presence)
        rlMedia = findViewById(R.id.rlMedia)
        rlDetail = findViewById(R.id.rlDetail)
        rlSearchChatHistory = findViewById(R.id.rlSearchChatHistory)
        tvMediaCount = findViewById(R.id.tvMediaCount)
        btnSwitchNumber = findViewById(R.id.btnSwitchNumber)
        departmentView = findViewById(R.id.tv_department)
        jobTitleView = findViewById(R.id.tv_jobTitle)
        rlMutualGroups = findViewById(R.id.rlMutualGroups)
        mutualGroupsCount = findViewById(R.id.tvMutualGroupsCount)


        clearMessage.setOnClickListener(this)
        rlMedia.setOnClickListener(this)
        rlDetail.setOnClickListener(this)
        btnSwitchNumber.setOnClickListener(this)
        // The button gets its listener first and is then hidden when number switching is off, so
        // onClick can only reach it when the feature is on.
        if (!DeviceFeatures.isNumberSwitchEnabled(this)) {
            btnSwitchNumber.visibility = View.GONE
        }
        rlSearchChatHistory.setOnClickListener(this)
        rlMutualGroups.setOnClickListener(this)
    }

    /**
     * Observers are tied to this activity's lifecycle, so they deliver only while it is started
     * and are dropped when it is destroyed.
     */
    private fun observeViewModel() {
        viewModel.run {
            conversationDetails.observe(this@OneToOneInfoActivity) {
                // A null emission leaves the header unchanged; a non-null one reloads the avatar,
                // name, id with any SMS prefix removed, and contact details.
                if (it != null) {
                    loadAvatar(avatar)
                    etContactName.text = it.user?.getDisplayName(this@OneToOneInfoActivity)
                    etUserId.text = AppUtils.removeSmsPrefix(it.user?.id)

                    loadContactDetails()
                }
            }
            totalAttachmentCount.observe(this@OneToOneInfoActivity) {
                tvMediaCount.text = it.toString()
            }
            // Observed with an empty body; openAttachments reads its current value directly.
            lastAttachmentIndex.observe(this@OneToOneInfoActivity) {
            }

            // When AppUtils.isLoginVersionAtLeast53 is false, no presence observer is registered
            // and the presence view stays hidden.
            if (AppUtils.isLoginVersionAtLeast53(this@OneToOneInfoActivity)) {
                PresenceHelper.getInstance(this@OneToOneInfoActivity).presenceData
                        .observe(this@OneToOneInfoActivity) { presenceUpdates ->
                            updatePresence(AppUtils.removeSmsPrefix(conversationDetail.user?.id),
                                    presenceUpdates)
                        }
            } else {
                presenceView.visibility = View.GONE
            }
            // The value from contactName is shown in the department view; null or empty hides the
            // view, so no blank line is left.
            contactName.observe(this@OneToOneInfoActivity) { department ->
                if (department != null && department.isNotEmpty()) {
                    departmentView.visibility = View.VISIBLE
                    departmentView.text = department
                } else {
                    departmentView.visibility = View.GONE
                }
            }
            contactJobTitle.observe(this@OneToOneInfoActivity) { jobTitle ->
                if (jobTitle != null && jobTitle.isNotEmpty()) {
                    jobTitleView.visibility = View.VISIBLE
                    jobTitleView.text = jobTitle
                } else {
                    jobTitleView.visibility = View.GONE
                }
            }
            // observe for number of mutual groups
            mutualGroups.observe(this@OneToOneInfoActivity) { mutualGroups ->
                mutualGroupsCount.text = mutualGroups.size.toString()
                // Kept in step with the displayed count, e.g. three mutual groups shows "3" and
                // lets openMutualGroups open its screen.
                mutualGroupsSize = mutualGroups.size
            }
        }
    }

    /**
     * Sends the message at lastAttachmentIndex, e.g. index 4 sends messages[4], with fixed
     * position -2, the file provider package, theme colours and the full conversation details.
     */
    private fun openAttachments() {
        // Nothing to show when no media is selected or there is no media
        if (viewModel.lastAttachmentIndex.value != -1 && viewModel.totalAttachmentCount.value != 0) {
            val intent = Intent(this, AttachmentActivity::class.java)
            intent.putExtra(
                    "extra_messages",
                    viewModel.messages.value?.get(viewModel.lastAttachmentIndex.value ?: 0) as Serializable)
            intent.putExtra("extra_position", -2)
            intent.putExtra(
                    "extra_file_provider_package",
                    DeviceFeatures.getFileProviderPackage())
            intent.putExtra(
                    "extra_status_color",
                    R.color.colorPrimaryDark)
            intent.putExtra(
                    "extra_theme_color",
                    R.color.colorPrimary)

            intent.putExtra("extra_conversation_detail",
                    viewModel.conversationDetails.value as Serializable)
            startActivity(intent)
        }
    }

    /**
     * The search screen is scoped to this conversation through its uid.
     */
    private fun openSearch() {
        val intent = Intent(this, SearchActivity::class.java)
        intent.putExtra(SearchActivity.conversationIdExtraKey,
                conversationDetail.conversation?.uid)
        startActivity(intent)
    }

    /**
     * Only these four streams are detached; the department, job title, mutual groups and presence
     * observers stay attached.
     */
    private fun removeObservers() {
        viewModel.run {
            val observerOwner = this@OneToOneInfoActivity
            conversationDetails.removeObservers(observerOwner)
            messages.removeObservers(observerOwner)
            totalAttachmentCount.removeObservers(observerOwner)
            lastAttachmentIndex.removeObservers(observerOwner)
        }
    }

    /**
     * Presence is looked up in the map by the user id with the SMS prefix removed, as passed from
     * observeViewModel.
     */
    private fun updatePresence(user: String?,
                               presenceMap : HashMap<String, JSONObject>?) {
        // A missing user, a missing map or no entry for this user leaves the current presence
        // display as it is.
        if (user == null || presenceMap == null ||
                !presenceMap.containsKey(user)) return
        // Missing fields fall back to state 1 and an empty status.
        val state = presenceMap[user]?.optInt("state", 1)!!
        val status = presenceMap[user]?.optString("status", "")!!
        val presence = PresenceState(state, status)
        // Equal to the last shown state by ==, the update returns without redrawing; only real
        // changes are logged and drawn.
        if (this.presence != null) {
            if (presence == this.presence) return
            Logger2.debug("updating Presence : %s", presence)
        }
        this.presence = presence
        presenceView.visibility = View.VISIBLE
        this.presence?.apply {
            presenceView.setStatus(
                this.state,
                this.status,
                true,
                false)
        }
    }

    /**
     * Does nothing when the cached count is zero; the other screen receives the contact's uid, not
     * its id.
     */
    fun openMutualGroups() {
        if (mutualGroupsSize > 0)
        {
            val intent = Intent(this, MutualGroupsActivity::class.java)
            intent.putExtra("USER_ID", conversationDetail.user?.uid)
            startActivity(intent)
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.clearConversation -> {
                showDeleteConversationDialog()
            }
            R.id.rlMedia -> {
                openAttachments()
            }
            // Same action as the toolbar info item, keyed by the contact's id.
            R.id.rlDetail -> {
                (application as FrsipApplication).showNotification(
                        this,
                        conversationDetail.user?.id
                )
            }
            R.id.btnSwitchNumber -> {
                // The external identifier's prefix decides the lookup: SYSTEM uses
                // findConversation and NATIVE uses findConversationById, each with the text after
                // the prefix. Any other prefix leaves token null and nothing is shown.
                conversationDetail.user!!.externalIdentifier.run {
                    var token : ImUser? = null
                    when {
                        startsWith(User.ExternalIdentifier.SYSTEM.prefix) -> {
                            token = (application as MessagingApplication).findConversation(
                                this.substringAfter(User.ExternalIdentifier.SYSTEM.prefix))
                        }
                        startsWith(User.ExternalIdentifier.NATIVE.prefix) -> {
                            token = (application as MessagingApplication)
                                .findConversationById(this
                                    .substringAfter(User.ExternalIdentifier.NATIVE.prefix))
                        }
                    }
                    token?.run {
                        // Inside token?.run, this is the ImUser, not the activity.
                        val bottomSheet = NumberSwitchBottomSheetDialog(this)
                        // The pick made in this sheet comes back through the fragment result
                        // listener registered in onCreate.
                        bottomSheet.show(
                            supportFragmentManager, "NumberChoiceBottomSheet")
                    }
                }
            }
            R.id.rlSearchChatHistory -> {
                openSearch()
            }
            R.id.rlMutualGroups -> {
                openMutualGroups()
            }
        }
    }

    /**
     * Order matters: views are bound before the toolbar, switch and observers use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_to_one_info_page_v2)
        bindViews()
        initToolbar()
        initNotificationSwitch()
        observeViewModel()
        initPermissionsValidator()
        // Registered with this activity as lifecycle owner, so results are only delivered while it
        // is at least started.
        supportFragmentManager.setFragmentResultListener(
            "com.welsanor.messaging.v2.NumberSwitchBottomSheetDialog.RESULT", this) { _, bundle ->
            val selectedExtension = bundle.getString("com.welsanor.messaging.v2.NumberSwitchBottomSheetDialog.SELECTED_EXTENSION_KEY")
            val messageType = bundle.getString("com.welsanor.messaging.v2.NumberSwitchBottomSheetDialog.SELECTED_EXTENSION_TYPE_KEY")
            // An "IM" pick is passed as is with false; any other type, including null, has its
            // phone number stripped and is passed with true. A null extension is ignored.
            if (messageType == "IM") {
                selectedExtension?.let {
                    viewModel.prepareConversation(it, "", false)
                }
            } else {
                selectedExtension?.let {
                    viewModel.prepareConversation(
                        it.stripPhoneNumber(), "", true)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Kept so the menu can be reached after it has been created.
        this.menu = menu
        menuInflater.inflate(R.menu.menu_toolbar_one_to_one_detail, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Matches the rlDetail click, so both entry points show the same notification for the
            // contact.
            R.id.info -> {
                (application as FrsipApplication).showNotification(
                    this,
                    conversationDetail.user?.id
                )
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object

}
