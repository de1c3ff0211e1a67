/*
 * Lets the user pick a presence state from a two-entry spinner and type a custom status text, then
 * save both to the view model from an options-menu action. In onViewCreated the views are bound,
 * the field is seeded from the view model, and listeners are attached. The text watcher and the
 * spinner listener both decide whether the save item should show. They do this through
 * setMenuVisible, which stores a flag and invalidates the menu so onCreateOptionsMenu applies it.
 * Saving sends the last picked state and typed text, then navigates back.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.welsanor.frsiplibrary.presence.State
import com.welsanor.frsiplibrary.presence.State.BREAK
import com.welsanor.frsiplibrary.presence.State.OFF_WORK
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.welsanor.settings.v2.RootSettingsCategoryActivity
import welsanor.com.root.R

class CustomStatusTextFragment(viewModel: RootSettingsViewModel? = null): Fragment() {

    // Recreated by the framework with no arguments, the fragment takes the view model of its activity.
    private val viewModel: RootSettingsViewModel by lazy { viewModel ?: (requireActivity() as RootSettingsCategoryActivity).settingsCategoryViewModel }

    /**
     * Parallel to statusIcons: a spinner position indexes both lists, and getOffWorkSpinnerIndex
     * must follow the same order.
     */
    private val statusNames = arrayListOf("Appear Away", "Off Work")
    private val statusIcons = arrayListOf(BREAK.imageResource, OFF_WORK.imageResource)
    private val originalText = ""
    private val editIcon = R.drawable.icon_edit
    private lateinit var customText: TextInputLayout
    private var menuVisible = false
    private var menu: Menu? = null
    /**
     * Sent on save unless a spinner pick after the first callback replaces it with a matching
     * State's code.
     */
    private var selectedState = 2
    private var statusText = ""
    private lateinit var customIcon: ImageView
    private lateinit var downArrow: ImageView
    private lateinit var spinnerState: Spinner
    /**
     * True only until the first onItemSelected callback, which restores the current state's
     * position instead of treating it as a user pick.
     */
    private var spinnerEnabled = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.custom_status_text_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setActionBarTitle(getString(R.string.custom_text))
        bindViews(view)
        // The text is set before the watcher is attached, so seeding the field does not run the
        // watcher and the save item stays hidden until the user edits.
        customText.editText?.setText(viewModel.getPresenceStatusText())
        customText.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                statusText = editable.toString()
                if (statusText.length > 0) {
                    customText.hint = ""
                } else {
                    customText.hint = resources.getString(R.string.custom_status_hint)
                }
                // Save shows only for 1 to 20 characters that differ from originalText. For
                // example, 25 typed characters hide it again.
                setMenuVisible((statusText.length <= 20 && statusText.length != 0) && statusText != originalText)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
        // Icon follows the stored presence code, and any code other than BREAK's or OFF_WORK's
        // falls back to the BREAK icon.
        val ps = viewModel.getPresenceCode()
        Logger2.log("set Current State %s", ps)
        customIcon.setImageResource(
            when {
                ps == BREAK.state -> {
                    BREAK.imageResource
                }
                ps == OFF_WORK.state -> {
                    OFF_WORK.imageResource
                }
                else -> BREAK.imageResource
            }
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the flag and invalidates the menu, so the save item does not stay visible after
        // this view is gone.
        setMenuVisible(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            item.itemId == R.id.menu_save -> {
                saveStatus()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        this.menu = menu
        inflater.inflate(R.menu.save_menu, menu)
        // Each inflated item takes the flag last set by setMenuVisible. invalidateOptionsMenu
        // calls this method again whenever that flag changes.
        for (index in 0 until menu.size()) {
            menu.getItem(index).isVisible = menuVisible
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun bindViews(view: View) {
        spinnerState = view.findViewById(R.id.spinner_status)
        customText = view.findViewById(R.id.til_custom_status)
        customIcon = view.findViewById(R.id.custom_icon)
        downArrow = view.findViewById(R.id.img_arrow_down)

        spinnerState.adapter = IconTextAdapter(requireContext(), statusIcons, statusNames)
        spinnerState.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View, position: Int, id: Long) {

                // on the first selection, restore the position of the current state
                if (spinnerEnabled) {
                    // For example, a stored OFF_WORK code selects position 1. Returning here skips
                    // the icon, menu and selectedState updates for this callback.
                    spinnerState.setSelection(getOffWorkSpinnerIndex())
                    Logger2.log("Spinner enabled position : %s", spinnerState.selectedItemPosition)
                    spinnerEnabled = false
                    return
                }

                Logger2.log("Spinner item selected : %s", position)
                val iconRes = statusIcons[position]
                customIcon.setImageResource(iconRes)
                // hasChanges also copies the field's current text into statusText before
                // comparing.
                setMenuVisible(hasChanges(position))
                // Finds the State whose icon matches the picked one. If several match, the last
                // one wins, and if none match, selectedState keeps its previous value.
                for (state in State.values()) {
                    if (state.imageResource == iconRes)  {
                        selectedState = state.state
                    }
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
                spinnerState.visibility = View.GONE
            }

        }
        //handle animation
        spinnerState.viewTreeObserver?.addOnWindowFocusChangeListener {
            // Arrow rests at 0 degrees while the window has focus and turns to 180 degrees when it
            // loses focus.
            if (it) {
                downArrow.animate().rotation(0F).start()
            } else {
                downArrow.animate().rotation(180F).start()
            }
        }

        customText.editText?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // The keyboard request is posted so it runs after the focus change has been
                // handled, not inside the callback.
                customText.editText?.post {
                    val inputMethodManager = requireActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.showSoftInput(customText.editText, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        }
        // Requesting focus fires the listener above, so the keyboard opens as soon as the screen
        // is shown.
        customText.editText?.requestFocus()
    }

    private fun saveStatus() {
        // Uses the state from the latest spinner pick and the text captured by the watcher or by
        // hasChanges.
        val presence = PresenceState(selectedState, statusText)
        Logger2.log("Presence save : %s", presence)
        viewModel.updatePresence(presence)
        // The snackbar is created on this fragment's view right before the back navigation.
        Snackbar.make(requireView(), R.string.status_updated, Snackbar.LENGTH_SHORT).show()
        requireActivity().onBackPressedDispatcher.onBackPressed()
    }

    fun setMenuVisible(visible: Boolean) {
        Logger2.log("show/hide menu")
        menuVisible = visible
        requireActivity().invalidateOptionsMenu()
    }

    /**
     * Maps the stored presence code to a spinner position in statusNames order, using 0 for
     * unknown codes.
     */
    fun getOffWorkSpinnerIndex(): Int {
        val ps = viewModel.getPresenceCode()
        return when {
            ps == BREAK.state -> {
                0
            }
            ps == OFF_WORK.state -> {
                1
            }
            else -> 0
        }
    }

    fun hasChanges(position: Int): Boolean {
        statusText = customText.editText?.text.toString()
        val iconRes = statusIcons[position]
        // True if the field text differs from originalText or the picked icon is not editIcon.
        return statusText != originalText || iconRes != editIcon
    }
    /**
     * Sets the action bar title.
     */
    fun setActionBarTitle(title: String) {
        (activity as AppCompatActivity?)?.supportActionBar?.setTitle(
            title
        )
    }

}
