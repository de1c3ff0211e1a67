/*
 * Shows a combined screen of speed dials and, when call parking is enabled, parking spots, each in
 * its own RecyclerView fed by SpeedDialViewModel LiveData. onCreate inflates the layout and calls
 * initViews, which binds the views, registers every observer and click handler, and then lets
 * onCreate attach layout managers; onResume asks the view model to refresh. Each list arrives as a
 * pair of lists that is concatenated and pushed to an adapter that is created on the first
 * non-empty emission. Call, message and toast requests are one-shot LiveData values that are reset
 * after handling. Adding goes through a dialog, then a picker or creation activity, then
 * onActivityResult.
 */
package com.welsanor.call.parking

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.call.R
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.presence.PresenceHelper
import com.google.android.material.chip.Chip
import org.json.JSONObject
import unnamed.AppUtils
import unnamed.ContactPicker
import androidx.core.content.ContextCompat
import unnamed.CallParkingAdapter
import unnamed.Logger2
import unnamed.SpeedDial
import unnamed.SpeedDialAdapter

class SpeedDialActivity : AppCompatActivity() {

    /**
     * Built on first access from the application cast to FrsipApplication, so the application
     * class must be FrsipApplication or this throws ClassCastException.
     */
    private val viewModel: SpeedDialViewModel by lazy {
        SpeedDialViewModel(application = application as FrsipApplication)
    }

    /**
     * Request codes let onActivityResult tell a picked contact from a newly created speed dial.
     */
    private val contactRequestCode = 1
    private val createRequestCode = 2

    private lateinit var speedDialRecyclerView: RecyclerView
    private lateinit var callParkingRecyclerView: RecyclerView
    private lateinit var toolbar: Toolbar
    private lateinit var addIcon: ImageView
    private lateinit var editIcon: ImageView

    private lateinit var selectAll: CheckBox
    private lateinit var delete: TextView
    private lateinit var deleteLayout: LinearLayout

    private lateinit var addLayout: RelativeLayout
    private lateinit var editLayout: RelativeLayout
    private lateinit var placeHolder: LinearLayout

    /**
     * These stay null until the first non-empty list arrives; callParkingManager is set only when
     * call parking is enabled, so every use goes through safe calls.
     */
    private var speedDialAdapter: SpeedDialAdapter? = null
    private var callParkingAdapter: CallParkingAdapter? = null
    private var callParkingManager: CallParkingManager? = null
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var filterSpeedDial: Chip
    private lateinit var filterCallParking: Chip

    /**
     * Reuses the app's main activity class as a contact picker, passing a title and the filter
     * extra "true"; the chosen number comes back through onActivityResult under
     * contactRequestCode.
     */
    private fun openContactPicker() {
        val contactPicker = Intent(this, (application as FrsipApplication)
            .getMainActivityClass()).apply {
            putExtra(ContactPicker.getExtraTitle(), getString(R.string.add_from_existing_contact))
            putExtra(ContactPicker.getExtraFilter(), "true")
        }
        startActivityForResult(
            contactPicker,
            contactRequestCode
        )
    }

    private fun openCreateSpeedDial() {
        startActivityForResult(
            Intent(this@SpeedDialActivity, CreateSpeedDialActivity::class.java),
            createRequestCode
        )
    }

    /**
     * Item indexes must follow the order of the options array: 0 opens the creation screen and 1
     * opens the contact picker.
     */
    private fun showAddOptions() {
        val options = arrayOf<CharSequence>(
            getString(R.string.create_new_speed_dial),
            getString(R.string.add_from_existing_contact)
        )
        val builder = AppUtils.createAlertDialogBuilder(this)
        builder.setItems(options) { dialog, which ->
            when (which) {
                0 -> openCreateSpeedDial()
                1 -> openContactPicker()
            }
        }
        builder.show()
    }

    /**
     * Inflates the custom error layout and shows it as a short toast pinned to the top, pushed
     * down by the action bar height so it does not cover the toolbar. The cancel image dismisses
     * it early; the listener is attached after show because it acts on the same toast object.
     */
    private fun showErrorToast(message: String) {
        val inflater: LayoutInflater = layoutInflater
        val layout: View? = inflater.inflate(
            R.layout.custom_error_toast,
            findViewById(R.id.custom_toast_layout)
        )

        val text: TextView? = layout?.findViewById(R.id.custom_toast_message)
        text?.text = message

        val cancel = layout?.findViewById<ImageView>(R.id.custom_toast_cancel_image)

        val typedValue = TypedValue()
        // resolveAttribute with resolveRefs true follows theme references, and
        // complexToDimensionPixelSize turns the dimension into pixels (for example 56dp at density
        // 3.0 gives 168 px); 150 px is used when the theme lacks actionBarSize.
        val actionBarHeight: Int = if (theme.resolveAttribute(
                android.R.attr.actionBarSize,
                typedValue,
                true
            )
        ) {
            TypedValue.complexToDimensionPixelSize(
                typedValue.data,
                resources.displayMetrics
            )
        } else {
            150
        }

        val toast = Toast(applicationContext)
        toast.duration = Toast.LENGTH_SHORT
        toast.setGravity(Gravity.TOP, 0, actionBarHeight)
        toast.view = layout

        toast.show()
        cancel?.setOnClickListener {
            toast.cancel()

        }
    }

    /**
     * Same placement and cancel handling as showErrorToast, but inflates the success layout
     * customtoast.
     */
    private fun showToast(message: String) {
        val inflater: LayoutInflater = layoutInflater
        val layout: View? = inflater.inflate(
            R.layout.customtoast,
            findViewById(R.id.custom_toast_layout)
        )

        val text: TextView? = layout?.findViewById(R.id.custom_toast_message)
        text?.text = message

        val cancel = layout?.findViewById<ImageView>(R.id.custom_toast_cancel_image)
        val typedValue = TypedValue()

        val actionBarHeight: Int = if (theme.resolveAttribute(
                android.R.attr.actionBarSize,
                typedValue,
                true
            )
        ) {
            TypedValue.complexToDimensionPixelSize(
                typedValue.data,
                resources.displayMetrics
            )
        } else {
            150
        }

        val toast = Toast(applicationContext)
        toast.duration = Toast.LENGTH_SHORT
        toast.setGravity(Gravity.TOP, 0, actionBarHeight/* Y offset */)
        toast.view = layout

        toast.show()
        cancel?.setOnClickListener {
            toast.cancel()

        }
    }

    /**
     * Chips work as an inclusive filter: none checked or both checked shows both lists, and
     * exactly one checked shows only its list.
     */
    private fun updateListVisibility() {
        if (!filterSpeedDial.isChecked && !filterCallParking.isChecked) {
            // If neither chip is checked, display both lists
            speedDialRecyclerView.visibility = View.VISIBLE
            callParkingRecyclerView.visibility = View.VISIBLE
        } else {
            speedDialRecyclerView.visibility =
                if (filterSpeedDial.isChecked) View.VISIBLE else View.GONE
            callParkingRecyclerView.visibility =
                if (filterCallParking.isChecked) View.VISIBLE else View.GONE
        }
    }

    /**
     * Runs only for login version 53 or later. The observer is bound to this activity's lifecycle
     * and forwards each presence map to the speed dial adapter; it is registered once, when that
     * adapter is first created.
     */
    private fun updatePresence(){
        if(!AppUtils.isLoginVersionAtLeast53(this)) return

        Logger2.log("Update Presence")
        PresenceHelper.getInstance(this@SpeedDialActivity)
            .presenceData
            .observe(this@SpeedDialActivity) { presenceMap: HashMap<String, JSONObject>? ->
                Logger2.log("presence Map updated : ")
                speedDialAdapter?.updatePresence(presenceMap)
            }
    }


    /**
     * Views are looked up before any observer is registered, because observers can fire
     * immediately with existing values and touch these fields.
     */
    private fun initViews() {
        speedDialRecyclerView = findViewById(R.id.speed_dial_list)
        callParkingRecyclerView = findViewById(R.id.call_parking_list)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        placeHolder = findViewById(R.id.emptyPlaceHolder)
        editLayout = findViewById(R.id.rl_edit)
        addLayout = findViewById(R.id.rl_add)
        addIcon = findViewById(R.id.add)
        editIcon = findViewById(R.id.edit)
        selectAll = findViewById(R.id.cb_select_all)
        delete = findViewById(R.id.tv_delete_all)
        deleteLayout = findViewById(R.id.ll_delete)
        filterSpeedDial = findViewById(R.id.speed_dial_filter)
        filterCallParking = findViewById(R.id.call_parking_filter)

        toolbar = findViewById<Toolbar>(R.id.toolbar).apply {
            setSupportActionBar(this)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setDisplayShowHomeEnabled(true)
                title = getString(R.string.speed_dial)
            }
        }

        // The chip rule runs first; the call-parking check below then overrides it by hiding the
        // parking list and both chips when the feature is off.
        updateListVisibility()


        if (!AppUtils.isCallParkingEnabled(this@SpeedDialActivity)) {
            callParkingRecyclerView.visibility = View.GONE
            filterSpeedDial.visibility = View.GONE
            filterCallParking.visibility = View.GONE
        } else {
            callParkingManager = CallParkingManager.getInstance(
                application as FrsipApplication
            )
        }

        // The pair holds common and phone speed dials; they are joined common-first, so ([A], [B])
        // shows [A, B]. A null first list takes the empty branch even if the second list has
        // items.
        viewModel.speedDialsMerged.observe(this@SpeedDialActivity) { (listOfCommon, listOfPhone) ->
            Logger2.log("speedDial list update")
            val mergedList = listOfCommon?.toMutableList()
            if (listOfPhone != null && mergedList != null) {
                mergedList.addAll(listOfPhone)
            }
            if (mergedList != null && mergedList.isNotEmpty()) {
                mergedList.toList().sortedWith(
                    compareBy(
                        { !it.isFavorite }
                    )
                )
                speedDialRecyclerView.visibility = View.VISIBLE
                // saveAllowed is true only when there are no speed dials; updateSaveButton below
                // combines it with canCall to drive the placeholder through saveButtonVisible.
                viewModel.saveAllowed = false
                placeHolder.visibility = View.GONE
                // The adapter is created once with the first non-empty list; later emissions only
                // replace its items.
                if (speedDialAdapter == null) {
                    speedDialAdapter = SpeedDialAdapter(
                        application,
                        viewModel,
                        mergedList
                    )
                    speedDialRecyclerView.adapter = speedDialAdapter
                    updatePresence()
                } else {
                    speedDialAdapter?.updateItems(mergedList)
                }
            } else {
                speedDialRecyclerView.visibility = View.GONE
                viewModel.saveAllowed = true
            }
            viewModel.updateSaveButton()
        }
        // Parking spots follow the same pair merge, but canCall plays the role of saveAllowed, and
        // the manager receives the two source lists separately rather than the merged one.
        viewModel.parkingGlobalSpeedDialsMerged.observe(this@SpeedDialActivity) { (list, otherList) ->
            Logger2.log("parking List update")
            val mergedList = list?.toMutableList()
            if (otherList != null && mergedList != null) {
                mergedList.addAll(otherList)
            }
            if (mergedList != null && mergedList.isNotEmpty()) {
                callParkingRecyclerView.visibility = View.VISIBLE
                viewModel.canCall = false
                placeHolder.visibility = View.GONE
                // On creation, updateItems and updateStatuses still run afterwards, so the new
                // adapter also gets the manager's latest parking statuses.
                if (callParkingAdapter == null) {
                    callParkingAdapter = CallParkingAdapter(
                        this@SpeedDialActivity,
                        mergedList,
                        viewModel
                    )
                    callParkingRecyclerView.adapter = callParkingAdapter
                }
                callParkingAdapter?.updateItems(mergedList)
                callParkingAdapter?.updateStatuses(
                    callParkingManager?.getParkingStatusesLiveData()?.value
                )
                callParkingManager?.setParkingSpots(
                    list ?: emptyList(),
                    otherList ?: emptyList()
                )
            } else {
                callParkingRecyclerView.visibility = View.GONE
                viewModel.canCall = true
            }
            viewModel.updateSaveButton()
        }

        // The placeholder shows exactly when the view model reports the save button visible, which
        // follows from the empty-list flags set above.
        viewModel.saveButtonVisible.observe(this@SpeedDialActivity) {
            placeHolder.visibility = if (it) View.VISIBLE else View.GONE
        }
        // No observer is registered when call parking is disabled, because the manager is then
        // null.
        callParkingManager?.getParkingStatusesLiveData()?.observe(this) { statuses ->
            callParkingAdapter?.updateStatuses(statuses)
        }
        viewModel.loading.observe(this@SpeedDialActivity) {
            swipeRefreshLayout.isRefreshing = it
        }
        // Entering selection mode swaps the add bar for the edit bar and unticks select-all;
        // leaving it clears the selection. Both cases then push the current merged lists again so
        // rows redraw their selection state.
        viewModel.hasSelection.observe(this@SpeedDialActivity) {
            if (it) {
                editLayout.visibility = View.VISIBLE
                addLayout.visibility = View.GONE
                selectAll.isChecked = false
            } else {
                addLayout.visibility = View.VISIBLE
                editLayout.visibility = View.GONE
                viewModel.clearSelection()
            }
            val mutableList = viewModel.speedDialsMerged.value?.first
            val mergedList = mutableList?.toMutableList()
            val second = viewModel.speedDialsMerged.value?.second
            if (second != null && mergedList != null) {
                mergedList.addAll(second)
            }
            if (mergedList != null) {
                speedDialAdapter?.updateItems(mergedList.toList())
            }
            val mutableList1 = viewModel.parkingGlobalSpeedDialsMerged.value?.first
            val mergedList1 = mutableList1?.toMutableList()
            val second1 = viewModel.parkingGlobalSpeedDialsMerged.value?.second
            if (second1 != null && mergedList1 != null) {
                mergedList1.addAll(second1)
            }
            if (mergedList1 != null) callParkingAdapter?.updateItems(mergedList1.toList())
        }
        // contactsEnabled is reset to false whenever it becomes true, so it never stays on for
        // this screen.
        viewModel.contactsEnabled.observe(this) {
            if (it) viewModel.contactsEnabled.value = false
        }
        // A selected contact's primary number takes priority; when no contact is selected, the
        // selected speed dial's number and display name are used. Setting the trigger back to
        // false makes it one-shot, and the resulting false emission is ignored.
        viewModel.audioCallTrigger.observe(this@SpeedDialActivity) { trigger ->
            if (trigger) {
                viewModel.selectedContact?.let { contact ->
                    viewModel.startAudioCall(
                        this,
                        contact.primaryNumber,
                        contact.getDisplayName(this)
                    )
                } ?: viewModel.selectedSpeedDial?.let { contact ->
                    viewModel.startAudioCall(
                        this,
                        contact.number,
                        contact.displayName(this)
                    )
                }
                viewModel.audioCallTrigger.value = false
            }
        }
        viewModel.videoCallTrigger.observe(this@SpeedDialActivity) { trigger ->
            if (trigger) {
                viewModel.selectedContact?.let { contact ->
                    viewModel.startVideoCall(
                        this,
                        contact.primaryNumber,
                        contact.getDisplayName(this)
                    )
                } ?: viewModel.selectedSpeedDial?.let { contact ->
                    viewModel.startVideoCall(
                        this,
                        contact.number,
                        contact.displayName(this)
                    )
                }
                viewModel.videoCallTrigger.value = false
            }
        }

        // SMS only acts on a selected contact and has no speed dial fallback.
        viewModel.smsTrigger.observe(this@SpeedDialActivity) { trigger ->
            if (trigger) {
                viewModel.selectedContact?.let { data ->
                    viewModel.startConversation(
                        this,
                        data
                    )
                }
                viewModel.smsTrigger.value = false
            }
        }

        // The delete label includes the count when anything is selected, for example "Delete (3)"
        // for three items, and drops it at zero.
        viewModel.selectedSpeedDialsLiveData.observe(this@SpeedDialActivity) { deleteList ->
            // Update the text in the TextView with the list size
            val listSize = deleteList.size
            if (listSize > 0) {
                val updatedText = "${resources.getString(R.string.delete)} (${deleteList.size})"
                delete.text = updatedText
            } else {
                delete.text = resources.getString(R.string.delete)
            }
        }

        // An empty string means "no message"; clearing it after showing stops the same toast from
        // reappearing when the observer is delivered the latest value again.
        viewModel.successMessage.observe(this@SpeedDialActivity) { message ->
            if (message.isNotEmpty()) {
                showToast(message)
                viewModel.successMessage.value = ""
            }
        }

        viewModel.errorMessage.observe(this@SpeedDialActivity) { message ->
            if (message.isNotEmpty()) {
                showErrorToast(message)
                viewModel.errorMessage.value = ""
            }
        }

        // handlers
        swipeRefreshLayout.setOnRefreshListener { viewModel.refreshSpeedDials() }
        addIcon.setOnClickListener {
            // Display a dialog with options
            showAddOptions()

        }

        editIcon.setOnClickListener {
            // Requires hasSelection to already hold a value, since the !! throws on null; each tap
            // flips selection mode.
            viewModel.hasSelection.value = !viewModel.hasSelection.value!!
        }

        // Checking selects everything through updateSelectionState and unchecking clears it; the
        // lists are then pushed again, as in the hasSelection observer, so checkboxes in both
        // adapters refresh.
        selectAll.setOnClickListener {
            if (selectAll.isChecked) {
                viewModel.updateSelectionState()
            } else {
                viewModel.clearSelection()
            }
            val mutableList = viewModel.speedDialsMerged.value?.first
            val mergedList = mutableList?.toMutableList()
            val second = viewModel.speedDialsMerged.value?.second
            if (second != null && mergedList != null) {
                mergedList.addAll(second)
            }
            mergedList?.let { speedDialAdapter?.updateItems(it.toList()) }
            val mutableList1 = viewModel.parkingGlobalSpeedDialsMerged.value?.first
            val mergedList1 = mutableList1?.toMutableList()
            val second1 = viewModel.parkingGlobalSpeedDialsMerged.value?.second
            if (second1 != null && mergedList1 != null) {
                mergedList1.addAll(second1)
            }
            mergedList1?.let { callParkingAdapter?.updateItems(it.toList()) }
        }

        // Deletion works on whatever the view model currently holds as selected; the label count
        // above reflects the same selection.
        deleteLayout.setOnClickListener { viewModel.deleteSelected() }

        // Both chips recompute visibility from both checked states, so either change applies the
        // full rule in updateListVisibility.
        filterSpeedDial.setOnCheckedChangeListener { _, isChecked ->
            Logger2.log("filterSpeedDial isChecked: $isChecked")
            updateListVisibility()
        }

        filterCallParking.setOnCheckedChangeListener { _, isChecked ->
            Logger2.log("filterCallParking isChecked: $isChecked")
            updateListVisibility()
        }
    }

    /**
     * The contact branch accepts only the picker's own number-selected result code, not RESULT_OK.
     * The number is wrapped in a bare SpeedDial, converted to a contact, and saved under the
     * category the view model derives for it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == contactRequestCode && resultCode == ContactPicker.getResultNumberSelected()) {
            val number = data?.getStringExtra(ContactPicker.getExtraNumber())
            Logger2.log("Number : $number")
            if (number != null) {
                val contact = number.let {
                    SpeedDial().apply { this.number = it }
                }.toContact((application as FrsipApplication))
                Logger2.info("Contact : ${contact.recordType}")
                viewModel.createSpeedDial(contact, viewModel.getContactCategory(contact))
            }
        } else if (requestCode == createRequestCode && resultCode == 2) {
            val message = data?.getStringExtra("Message")
            viewModel.successMessage.value = message
        }
    }

    /**
     * initViews must run before the RecyclerView setup below, since it initializes the lateinit
     * views used there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speed_dial)
        initViews()
        speedDialRecyclerView.adapter = speedDialAdapter
        speedDialRecyclerView.layoutManager = LinearLayoutManager(this)
        // Removing the item animator stops the frequent updateItems calls from animating rows.
        speedDialRecyclerView.itemAnimator = null
        speedDialRecyclerView.addItemDecoration(
            DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        )

        // When call parking is off, the parking list gets no layout manager and stays hidden.
        if(AppUtils.isCallParkingEnabled(this)){
            callParkingRecyclerView.adapter = callParkingAdapter
            callParkingRecyclerView.layoutManager = LinearLayoutManager(this)
            callParkingRecyclerView.itemAnimator = null
            callParkingRecyclerView.addItemDecoration(
                DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
            )
        }else{
            callParkingRecyclerView.visibility = View.GONE
        }

        // The toolbar background is set from a colour resource through ContextCompat.getDrawable.
        toolbar.background = ContextCompat.getDrawable(this, R.color.colorPrimary)

    }

    /**
     * Refreshing on every resume also reloads the lists after returning from the creation screen
     * or the contact picker.
     */
    override fun onResume() {
        super.onResume()
        viewModel.refreshSpeedDials()
    }

    /**
     * Up navigation goes through the back dispatcher, so it acts the same as pressing back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }
}
