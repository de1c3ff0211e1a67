/*
 * Hosts a two-page editor that creates a new virtual meeting, shows an existing one or edits it,
 * and then returns a result code and extras to the caller. The launcher packs an id and a mode
 * into the intent. onCreate wires up the tab pager, back handling and both presenters, then
 * parseIntent sets the mode before loadVirtualMeeting fills the detail and attendee pages from the
 * cache or the network. The activity keeps the meeting and attendee list as first loaded beside
 * working copies handed to the presenters, and a modified flag set through setContentType decides
 * whether leaving asks first. Loading is tracked as a set of flags, and while any flag is set both
 * presenters are told not to allow changes.
 */
package com.welsanor.virtualmeeting.ui.edit

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.welsanor.frsiplibrary.utilities.hideKeyboard
import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.base.BaseActivity
import com.welsanor.virtualmeeting.data.model.Attendee
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.data.source.VirtualMeetingRepository
import com.welsanor.virtualmeeting.network.exceptions.VMNetworkException
import com.welsanor.virtualmeeting.ui.ContentType
import com.welsanor.virtualmeeting.ui.edit.EditContract.ActivityControl.LoadingContent
import com.welsanor.virtualmeeting.ui.edit.detail.VMDetailViewFrag
import com.welsanor.virtualmeeting.util.Validator
import com.google.android.material.tabs.TabLayout
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.welsanor.virtualmeeting.databinding.ActivityVmEditBinding
import unnamed.AttendeesFragment
import unnamed.AttendeesPresenter
import unnamed.AttendeesPresenterContract
import unnamed.DateFormatter
import unnamed.DetailPresenter
import unnamed.DetailPresenterContract
import unnamed.DeviceFeatures
import unnamed.EditAttendeesPresenter
import unnamed.EditDetailPresenter
import unnamed.LoadingFlags
import unnamed.Logger2
import unnamed.MeetingDependencies
import org.jetbrains.anko.alert

class VMEditActivity : BaseActivity(), EditContract.ActivityControl {
    /**
     * The default mode follows from the id: a null id gives CREATE and any id gives VIEW. The mode
     * travels as its ordinal and is read back in parseIntent.
     */
    companion object Starter {
        fun launch(
            activity: BaseActivity,
            id: String? = null,
            mode: EditContract.Mode = if (id == null) EditContract.Mode.CREATE else EditContract.Mode.VIEW
        ): Int {
            // These extra keys must match the ones read in parseIntent, or the activity falls back
            // to CREATE or VIEW.
            val intent = Intent(activity, VMEditActivity::class.java).apply {
                putExtra("virtual_meeting_id", id)
                putExtra("virtual_meeting_initial_mode", mode.ordinal)
            }

            // The same request code is returned so the caller can match it against the result set
            // in finishWithAction.
            activity.startActivityForResult(intent, 1002)
            return 1002
        }
    }

    private lateinit var binding: ActivityVmEditBinding

    /**
     * Coroutines launched with this context send uncaught exceptions to NetworkExceptionHandler,
     * which shows a toast and switches to the tab the error points at.
     */
    private val coroutineScopeContext = coroutineContext + NetworkExceptionHandler(this)

    /**
     * lazy defers getting the repository until first use, after the activity exists.
     */
    private val virtualMeetingSource: VirtualMeetingRepository by lazy { MeetingDependencies.INSTANCE.getRepository(this) }

    /**
     * initialVM is set at most once, by onInitialVMSet, and is never edited. workingVM is its
     * duplicate, handed to the detail presenter and filled from the screen in validateVM.
     */
    private var initialVM: VirtualMeeting? = null
    private var workingVM: VirtualMeeting? = null
    /**
     * The fragments and their presenters are built together with the activity, and getPageFragment
     * returns these same instances, so each presenter drives the page actually shown.
     */
    private val detailFragment = VMDetailViewFrag()
    private val attendeesFragment = AttendeesFragment()
    private val detailPresenterImpl: DetailPresenterContract = DetailPresenter(detailFragment)
    private val attendeesPresenterImpl: AttendeesPresenterContract = AttendeesPresenter(attendeesFragment)

    /**
     * These expose the presenters under their Edit types. They are typed nullable, so call sites
     * use ?. even though the backing fields are set at construction.
     */
    private val detailPresenter: EditDetailPresenter?
        get() = detailPresenterImpl

    private val attendeesPresenter: EditAttendeesPresenter?
        get() = attendeesPresenterImpl

    /**
     * Set in parseIntent; loadVirtualMeeting checks that it is initialized. currentMode starts as
     * INVALID, which hides every menu item until the first switchMode.
     */
    private lateinit var initialMode: EditContract.Mode
    private var currentMode = EditContract.Mode.INVALID

    private var initialId: String? = null

    /**
     * Holds one flag per LoadingContent in progress; showLoading treats a value of zero as idle.
     */
    private val loadingFlags = LoadingFlags()

    /**
     * The list first applied is kept apart from the ArrayList copy handed to the attendee
     * presenter.
     */
    private var initialAttendees: List<Attendee>? = null
    private var currentAttendees: List<Attendee>? = null

    /**
     * Turns true on the first setContentType call and is not reset here. It decides what back
     * press and Done do, and whether cancel asks first.
     */
    private var modified: Boolean = false

    /**
     * Two fixed pages: position 0 is the detail page and 1 the attendees page, matching the
     * indices used by selectDetailTab and selectAttendeesTab. With
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed.
     */
    private val pagerAdapter = object :
        FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount(): Int {
            return 2
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Any position other than 0 or 1 throws.
            @StringRes val titleRes: Int = when (position) {
                0 -> R.string.virtual_meeting_edit_pager_title_detail
                1 -> R.string.virtual_meeting_edit_pager_title_attendees
                else -> throw IllegalArgumentException("invalid position for title: $position")
            }

            return getString(titleRes)
        }

        override fun getItem(position: Int): Fragment {
            return getPageFragment(position)
        }
    }

    fun getPageFragment(position: Int): Fragment {
        return when (position) {
            0 -> detailFragment
            1 -> attendeesFragment
            else -> throw Exception()
        }
    }

    /**
     * Enabled from the start. In EDIT with no changes, back returns to VIEW and the activity stays
     * open. Otherwise promptForCancel finishes at once when nothing changed, or asks first when
     * something did.
     */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            Logger2.debug("${this@VMEditActivity.javaClass.simpleName} handleOnBackPressed")
            if (!modified && currentMode == EditContract.Mode.EDIT) {
                switchMode(EditContract.Mode.VIEW)
            } else {
                promptForCancel()
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVmEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        // Phones are locked to portrait; tablets keep the system orientation.
        if (!DeviceFeatures.isTablet(this)) {
            @SuppressLint("SourceLockedOrientationActivity")
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        // Pull-to-refresh gestures are off; the view serves only as a loading spinner driven by
        // showLoading.
        binding.swipeRefresh.isEnabled = false

        binding.tabLayout.apply {
            tabGravity = TabLayout.GRAVITY_FILL
            setupWithViewPager(binding.viewPager)
            setSelectedTabIndicatorColor(ContextCompat.getColor(this.context, android.R.color.white))
        }

        // After recreation the fragment manager restores the old pages. Removing them before the
        // adapter is set stops FragmentPagerAdapter from reusing them, so it asks getItem for the
        // instances the presenters hold.
        if (savedInstanceState != null) {
            removeRestoredPages()
        }

        binding.viewPager.adapter = pagerAdapter

        // Registered with this activity as lifecycle owner, so the callback is removed when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, backPressCallback)

        // Attaching must come before parseIntent, because the switchMode call inside it calls
        // setMode on both presenters.
        detailPresenter?.attach(this)
        attendeesPresenter?.attach(this)

        // Order matters: loadVirtualMeeting fails its check unless parseIntent has set
        // initialMode.
        parseIntent(intent.extras)
        loadVirtualMeeting()
    }

    private fun removeRestoredPages() {
        // Only pages of the two page types are removed, in one transaction. commitNow makes sure
        // they are gone before the adapter is attached.
        val restored = supportFragmentManager.fragments.filter { it is VMDetailViewFrag || it is AttendeesFragment }
        if (restored.isEmpty()) return
        supportFragmentManager.beginTransaction().apply { restored.forEach { remove(it) } }.commitNow()
    }

    /**
     * Rebuilt after each invalidateOptionsMenu from refreshMenu, so visibility follows
     * currentMode.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_virtual_meeting_edit, menu)
        updateMenuVisibility(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Up goes through onBackPressed, so it reaches backPressCallback and behaves the same
            // as the back key.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_edit -> {
                switchMode(EditContract.Mode.EDIT)
                true
            }
            R.id.action_delete -> {
                deleteVM()
                true
            }
            // Done submits only when something changed or a new meeting is being created, and only
            // if a working copy exists. A failed validation leaves the screen open with the error
            // shown. Otherwise it simply returns to VIEW, so EDIT with no changes makes no network
            // call.
            R.id.action_done -> {
                val vm = workingVM
                hideKeyboard()
                if ((modified || initialMode == EditContract.Mode.CREATE) && vm != null) {
                    if (validateVM(vm)) {
                        // submitVM suspends, so it runs in a coroutine; on success it finishes the
                        // activity.
                        launch { submitVM(vm) }
                    }
                } else {
                    switchMode(EditContract.Mode.VIEW)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * No id always gives CREATE. With an id, a missing mode extra reads as -1 and a value past
     * Mode.values' last index is out of range; both fall back to VIEW.
     */
    private fun parseIntent(bundle: Bundle?) {
        initialId = bundle?.getString("virtual_meeting_id")

        initialMode = if (initialId == null) EditContract.Mode.CREATE else {
            val mode = bundle?.getInt("virtual_meeting_initial_mode", -1) ?: -1
            EditContract.Mode.values.let {
                if (mode >= 0 && mode <= it.lastIndex) {
                    it[mode]
                } else EditContract.Mode.VIEW
            }

        }

        Logger2.debug("initialMode: $initialMode")

        // The presenters, menu and title get the mode here, before any data loads.
        switchMode(initialMode)
    }

    /**
     * REQUESTING_VM stays set until onInitialVMSet clears it. The callTo fetch starts as async
     * before the meeting lookup and is awaited last, so the two requests overlap.
     */
    private fun loadVirtualMeeting() {
        launch(coroutineScopeContext) {
            showLoading(LoadingContent.REQUESTING_VM, true)
            val vmId = this@VMEditActivity.initialId
            check(this@VMEditActivity::initialMode.isInitialized) {
                "initialMode hasn't been initialized, call parseIntent first"
            }

            showLoading(LoadingContent.REQUESTING_VM_CALL_TO, true)

            val callToDeferred = async { virtualMeetingSource.fetchCallTo() }

            when {
                // A default meeting is used and no attendee list is applied from here.
                initialMode == EditContract.Mode.CREATE || vmId.isNullOrEmpty() -> {
                    onInitialVMSet(VirtualMeeting.createDefault())
                }

                else -> {
                    try {
                        try {
                            // A cached meeting is applied at once. If it has attendees, those are
                            // used with no network call. If the cache is empty or has no
                            // attendees, the meeting is fetched; it becomes the initial meeting
                            // only when the cache gave none, but its attendees are applied either
                            // way.
                            virtualMeetingSource.getCachedVirtualMeeting(vmId)?.also { onInitialVMSet(it) }?.attendees.let {
                                if (it.isNullOrEmpty()) {
                                    Logger2.debug("cached is null or attendee list is empty, requesting virtualMeetingGet()")
                                    showLoading(LoadingContent.REQUESTING_VM_GET, true)
                                    val vm =
                                        virtualMeetingSource.getVirtualMeeting(vmId).also {
                                            Logger2.debug(
                                                "start: ${DateFormatter.format(it.startTimeDate)} stop: ${
                                                    DateFormatter.format(it.stopTimeDate)
                                                }"
                                            )
                                        }
                                    showLoading(LoadingContent.REQUESTING_VM_GET, false)
                                    // Skips the call when the cache already set initialVM, since
                                    // onInitialVMSet would only log an error and return.
                                    if (initialVM == null) {
                                        onInitialVMSet(vm)

                                    }
                                    applyInitialAttendees(vm.attendees ?: listOf())
                                } else {
                                    applyInitialAttendees(it)
                                }
                            }
                        } catch (e: Exception) {
                            // Any load failure shows a toast and finishes as cancelled with
                            // initialVM's id, which is null if nothing loaded yet.
                            Logger2.error("error loading vm:" + e.localizedMessage)
                            showToast(getString(R.string.vm_error_unknown_network_failure) + (e.message ?: ""))
                            finishWithAction(EditContract.FinishAction.CANCELLED, initialVM)
                        }
                    } finally {
                        // Cleared on success and failure alike, so the pages are not left locked.
                        showLoading(LoadingContent.REQUESTING_VM_GET, false)
                    }
                }
            }

            // If the callTo fetch failed, await rethrows the error; finally still clears the flag
            // before the error leaves this coroutine.
            try {
                detailPresenter?.setCallTo(callToDeferred.await())
            } finally {
                showLoading(LoadingContent.REQUESTING_VM_CALL_TO, false)
            }
        }
    }

    /**
     * Each mode maps to a title string. For INVALID or any unlisted mode the title is left as it
     * is.
     */
    private fun updateTitle() {
        when (currentMode) {
            EditContract.Mode.CREATE -> R.string.virtual_meeting_title_create
            EditContract.Mode.EDIT -> R.string.virtual_meeting_title_edit
            EditContract.Mode.VIEW -> R.string.virtual_meeting_title_view
            else -> null
        }?.let { supportActionBar?.setTitle(it) }
    }

    /**
     * The presenters first write the on-screen values into vm, so the checks apply to exactly what
     * will be submitted. Checks run in order: title, then attendees, then dates. The first failure
     * picks a tab, reports and stops, so an empty title plus a bad email reports only the title.
     */
    override fun validateVM(vm: VirtualMeeting): Boolean {
        checkNotNull(detailPresenter)
        checkNotNull(attendeesPresenter)
        detailPresenter?.clear()
        detailPresenter?.writeTo(vm)
        attendeesPresenter?.writeTo(vm)

        val startTime = vm.startTimeDate
        val stopTime = vm.stopTimeDate
        val title = vm.title

        return when {
            title.isNullOrEmpty() -> {
                selectDetailTab()
                detailPresenter?.showError(
                    ContentType.TITLE,
                    getString(R.string.vm_validation_error_empty_name)
                )
                false
            }

            // validateAttendees returns a message or null. A non-null message is toasted and fails
            // validation.
            validateAttendees(vm.attendees)?.also { message -> showToast(message) } != null -> {
                false
            }

            // Both dates must be set. after() is strict, so equal start and stop times pass, while
            // a start one minute after stop fails.
            startTime != null && stopTime != null -> {
                when {
                    startTime.after(stopTime) -> {
                        selectDetailTab()
                        showToastRes(R.string.vm_validation_error_invalid_date)
                        false
                    }
                    else -> true
                }
            }

            else -> {
                selectDetailTab()
                showToastRes(R.string.vm_validation_error_invalid_date_not_set)
                false
            }
        }
    }

    /**
     * currentMode is set first because the menu rebuild started by refreshMenu, and updateTitle,
     * both read it.
     */
    private fun switchMode(mode: EditContract.Mode) {
        currentMode = mode
        detailPresenter?.setMode(mode)
        attendeesPresenter?.setMode(mode)
        refreshMenu()
        updateTitle()
    }

    override fun refreshMenu() {
        invalidateOptionsMenu()
    }

    /**
     * The first call wins; later calls only clear REQUESTING_VM. The presenter gets a duplicate,
     * so edits leave initialVM as first loaded.
     */
    private fun onInitialVMSet(vm: VirtualMeeting) {
        Logger2.debug("onInitialVMSet: ${vm}")
        if (initialVM != null) {
            Logger2.error("onInitialVMSet when initialVM is not null, skipping, initialVM:$initialVM, vm:$vm")
            showLoading(LoadingContent.REQUESTING_VM, false)
            return
        }
        initialVM = vm
        val newVM = vm.duplicate()
        detailPresenter?.setVirtualMeeting(newVM)
        workingVM = newVM
        showLoading(LoadingContent.REQUESTING_VM, false)
    }

    /**
     * The list is copied into an ArrayList, so changes made through the presenter do not alter
     * initialAttendees.
     */
    private fun applyInitialAttendees(list: List<Attendee>) {
        Logger2.debug("setInitialAttendees: ${list.joinToString()}")
        initialAttendees = list
        val newList = ArrayList(list)
        attendeesPresenter?.setAttendees(newList)
        currentAttendees = newList
    }

    /**
     * Returns null when valid. A null or empty list switches to the attendees tab and returns the
     * empty-list message. Otherwise every attendee whose email fails the validator is named in the
     * message, joined by ", " with a null name shown as empty, so names A and null give "A, ".
     * This case does not switch tabs.
     */
    private fun validateAttendees(list: List<Attendee>?): String? {
        return when {
            list.isNullOrEmpty() -> {
                selectAttendeesTab()
                getString(R.string.vm_validation_error_attendee_list_empty)
            }
            else -> {
                list.filterNot {
                    Validator.INSTANCE.isValidEmail(it.attendeeEmail)
                }.takeIf { it.isNotEmpty() }?.let { illegalList ->
                    getString(R.string.vm_validation_error_invalid_email, illegalList.joinToString(", ") { it.attendeeName ?: "" })
                }
            }
        }
    }

    /**
     * Returns whether a dialog was shown. OK finishes as cancelled with workingVM's id; Cancel
     * keeps editing.
     */
    private fun promptForCancel(): Boolean {
        val cancelRunnable = {
            finishWithAction(EditContract.FinishAction.CANCELLED, workingVM)
        }

        val shouldPrompt = modified

        if (shouldPrompt) {
            alert(
                this,
                R.string.virtual_meeting_modified_discard_changes_message,
                R.string.virtual_meeting_modified_discard_changes_title
            ) {
                positiveButton(android.R.string.ok) {
                    cancelRunnable()
                }
                negativeButton(android.R.string.cancel) {
                    //do nothing
                }
            }.show()
        } else {
            cancelRunnable()
        }

        return shouldPrompt
    }

    /**
     * In CREATE mode nothing goes to the repository and the activity finishes as cancelled.
     * Otherwise the single initialId is deleted; if it is missing, error() throws into the scope's
     * handler. DELETED is reported only after the repository call returns, and the flag is cleared
     * either way.
     */
    private fun actuallyDeleteVM(noEmail: Boolean?) {
        if (initialMode == EditContract.Mode.CREATE) {
            finishWithAction(EditContract.FinishAction.CANCELLED, initialVM)
            return
        }

        launch(coroutineScopeContext) {
            showLoading(LoadingContent.DELETING_VM, true)
            try {
                virtualMeetingSource.deleteVirtualMeetings(
                    initialId?.let { listOf(it) }
                        ?: error("unable to get initialId while initialMode is not create but:$initialMode"),
                    noEmail
                )

                finishWithAction(EditContract.FinishAction.DELETED, workingVM)
            } finally {
                showLoading(LoadingContent.DELETING_VM, false)
            }
        }
    }

    /**
     * Only a VMNetworkException with an error map selects a tab: a first key of "attendees"
     * selects the attendees tab and any other key the detail tab. Any other exception leaves the
     * tab unchanged.
     */
    private fun handleNetworkError(e: Throwable) {
        when (e) {
            is VMNetworkException -> {
                e.error?.keys?.firstOrNull()?.let {
                    when (it) {
                        "attendees" -> selectAttendeesTab()
                        else -> selectDetailTab()
                    }
                }
            }
        }
    }

    /**
     * A null or empty initialId creates the meeting, otherwise it is updated. The finish action,
     * CREATED or EDITED, carries vm's meetingId. Failures are caught here, so the activity stays
     * open with a toast and the scope's handler is not involved.
     */
    override suspend fun submitVM(vm: VirtualMeeting) {
        withContext(coroutineScopeContext) {
            try {
                Logger2.debug("submitVM: $vm")
                showLoading(LoadingContent.SUBMITTING_VM, true)
                if (initialId.isNullOrEmpty()) {
                    virtualMeetingSource.createVirtualMeeting(vm)
                    finishWithAction(EditContract.FinishAction.CREATED, vm)
                } else {
                    virtualMeetingSource.updateVirtualMeeting(vm)
                    finishWithAction(EditContract.FinishAction.EDITED, vm)
                }
            } catch (s: Exception) {
                showToast(getString(R.string.vm_error_submission_failed, s.localizedMessage))

                Logger2.error("Inner crash captured: $s")
            } finally {
                showLoading(LoadingContent.SUBMITTING_VM, false)
            }
        }
    }

    /**
     * INVALID hides every item. Edit shows only in VIEW and with edit permission. Done shows in
     * any mode other than VIEW. Delete shows whenever an id was given and delete permission
     * exists, whatever the mode. Other items keep their visibility.
     */
    private fun updateMenuVisibility(menu: Menu) {
        val mode = currentMode
        if (mode == EditContract.Mode.INVALID) {
            Logger2.error("unable to set menu visibility when mode is INVALID")
            menu.children.forEach { it.isVisible = false }
        } else {
            menu.children.forEach {
                when (it.itemId) {
                    R.id.action_edit -> mode == EditContract.Mode.VIEW && DeviceFeatures.canEditVirtualMeeting(this)
                    R.id.action_done -> mode != EditContract.Mode.VIEW
                    R.id.action_delete -> initialId != null && DeviceFeatures.canDeleteVirtualMeeting(this)

                    else -> null
                }?.let { visible -> it.isVisible = visible }
            }
        }
    }

    /**
     * Asks for confirmation first. noEmail is passed on unchanged; the negative button only closes
     * the dialog.
     */
    override fun deleteVM(noEmail: Boolean?) {
        alert(
            this,
            R.string.virtual_meeting_detail_dialog_remove_vm_message,
            R.string.virtual_meeting_detail_dialog_remove_vm_title,
        ) {
            positiveButton(R.string.virtual_meeting_detail_dialog_remove_send_email_yes) {
                actuallyDeleteVM(noEmail)
            }
            negativeButton(R.string.virtual_meeting_detail_dialog_remove_send_email_no) {
                //do nothing
            }
        }.show()
    }

    private fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    private fun showToastRes(@StringRes textRes: Int) {
        Toast.makeText(this, textRes, Toast.LENGTH_LONG).show()
    }

    override fun selectAttendeesTab() {
        binding.viewPager.setCurrentItem(1, true)
    }

    override fun selectDetailTab() {
        binding.viewPager.setCurrentItem(0, true)
    }

    /**
     * Only the modified flag changes; the content type is just logged.
     */
    @Synchronized
    override fun setContentType(contentType: ContentType) {
        Logger2.debug("markModified, contentType:$contentType")

        if (!modified) {
            modified = true
        }
    }

    /**
     * Each content adds or removes its own flag. With REQUESTING_VM and REQUESTING_VM_CALL_TO both
     * set, clearing one leaves the value non-zero, so the spinner stays and both presenters stay
     * locked until every flag is removed.
     */
    @Synchronized
    override fun showLoading(
        content: LoadingContent,
        loading: Boolean
    ) {
        if (loading) {
            loadingFlags.add(content.flag)
        } else {
            loadingFlags.remove(content.flag)
        }


        val shouldAllowEdit = loadingFlags.get() == 0

        binding.swipeRefresh.isRefreshing = !shouldAllowEdit
        attendeesPresenter?.setAllowModify(shouldAllowEdit)
        detailPresenter?.setAllowModify(shouldAllowEdit)

        Logger2.debug(
            "showLoading -> content:$content, loading:$loading, refresh Loading, flag:${
                loadingFlags.get().toString(2)
            }b"
        )
    }

    /**
     * CANCELLED maps to RESULT_CANCELED and every other action to RESULT_OK. The extras carry the
     * action ordinal and the meeting id, which is null when meeting is null.
     */
    override fun finishWithAction(action: EditContract.FinishAction, meeting: VirtualMeeting?) {
        val resultCode =
            if (action == EditContract.FinishAction.CANCELLED) {
                Activity.RESULT_CANCELED
            } else {
                Activity.RESULT_OK
            }

        val intent = Intent()
        intent.putExtra("virtual_meeting_finish_action", action.ordinal)
        intent.putExtra("virtual_meeting_id", meeting?.meetingId)
        setResult(resultCode, intent)
        finish()
    }

    /**
     * Registered under the CoroutineExceptionHandler key. It shows a toast with the exception
     * message, then lets handleNetworkError pick a tab. It holds a reference to the activity.
     */
    class NetworkExceptionHandler(private val activity: VMEditActivity) :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Logger2.error("networkContext exception were thrown: ${exception::class.java.simpleName}, msg:${exception.message}")
            activity.showToast(activity.getString(R.string.vm_error_unknown_network_failure) + (exception.message ?: ""))
            activity.handleNetworkError(exception)
        }
    }
}
