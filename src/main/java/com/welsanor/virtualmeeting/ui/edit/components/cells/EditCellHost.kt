/*
 * Shows a spinner of organizer extensions taken from a VirtualMeetingCallTo and reports the picked
 * one as an OrganizerEntry. The converter lambda refills the adapter from the call-to's extension
 * map. It then selects either a remembered key or the first row, and returns the spinner's current
 * entry. A selection made by the user goes through the listener to setOutValue, tagged with
 * whether the user made it. setSelected may run before the matching rows exist: an unmatched key
 * stays in selectedKey and is applied the next time the converter runs.
 */
package com.welsanor.virtualmeeting.ui.edit.components.cells

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.ui.ContentType
import com.welsanor.virtualmeeting.ui.components.UserSelectedSpinner
import unnamed.Logger2
import unnamed.OrganizerEntry
import unnamed.VirtualMeetingCallTo

class EditCellHost @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = R.style.VirtualMeetingTheme_Detail_Cell
) : EditCellAbs<VirtualMeetingCallTo, OrganizerEntry>(context, attrs, defStyleAttr, defStyleRes) {

    private var organizerText: AppCompatTextView
    private lateinit var spinner: UserSelectedSpinner
    private val adapter = OrganizerAdapter(context)
    private var suppressListener = false
    /**
     * Username waiting for a matching adapter row; null when nothing is pending or the last
     * request was already applied.
     */
    private var selectedKey: String? = null

    private val selectionListener: UserSelectedSpinner.OnUserSelectedListener =
        object : UserSelectedSpinner.OnUserSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
            override fun onItemSelectedByUser(
                parent: AdapterView<*>?, view: View?,
                isUser: Boolean, position: Int, id: Long
            ) {
                super.onItemSelectedByUser(
                    parent,
                    view,
                    isUser,
                    position,
                    id
                )
                Logger2.debug(
                    "EditCellHost onItemSelected byUser:" + isUser
                            + " position:" + position
                            + ", " + parent?.adapter?.javaClass?.simpleName
                )
                // An out-of-range position, such as a negative one, gives a null pair, so the
                // cell's value becomes null rather than throwing.
                val pair = adapter.getPairOrNull(position)
                setOutValue(if (pair != null) OrganizerEntry.of(pair) else null, isUser)
            }

            override fun onSpinnerOpened() {
                super.onSpinnerOpened()
                Logger2.debug("EditCellHost onUserOpenedMenu")
            }
        }

    /**
     * Default converter: check throws IllegalStateException for any content type other than HOST.
     * It returns null when the extension map is empty or null.
     */
    private var inputOutputConverter: (ContentType, VirtualMeetingCallTo) -> OrganizerEntry? =
        { contentType, info ->
            check(contentType === ContentType.HOST)

            adapter.setItems(info.myExtension)
            val key = selectedKey
            if (key == null) {
                // With no pending key and at least one row, row 0 becomes the default; with zero
                // rows the selection is left alone.
                if (adapter.count > 0) {
                    // set the first extension as default
                    spinner.setSelection(0, false)
                }
            } else {
                // If the key is still not among the new rows, setSelected stores it again for a
                // later refill.
                setSelected(key)
            }
            val entry = spinner.selectedItem as? OrganizerEntry
            entry?.pair?.let { OrganizerEntry.of(it) }
        }

    init {
        inflate(getContext(), R.layout.view_spinnercell_organizer, this)
        organizerText = findViewById(R.id.tvOrganizer)
        spinner = findViewById(R.id.spinOrganizer)
        spinner.setOnItemSelectedListener(selectionListener)
        spinner.setAdapter(adapter)
    }

    override fun setTitle2(title: String?) {
        organizerText.text = title
    }

    override fun displayValue(value: OrganizerEntry?) {
        setPair(value?.pair)
    }

    fun setPair(pair: Pair<String, String>?) {
    }

    override fun setAllowModify(allowModify: Boolean) {
        spinner.setEnabled(allowModify)
    }

    /**
     * Assigning null is ignored, so the default converter above stays in place.
     */
    override var inputOutputCellConverter: ((ContentType, VirtualMeetingCallTo) -> OrganizerEntry?)?
        get() = inputOutputConverter
        set(value) {
            if (value != null) inputOutputConverter = value
        }

    /**
     * Example: rows with keys [a, b] and setSelected("b") select index 1 and clear selectedKey;
     * setSelected("c") selects nothing and keeps "c" pending.
     */
    fun setSelected(username: String?) {
        if (username == null) {
            selectedKey = null
            return
        }
        val index = adapter.indexOfKey(username)
        if (index == -1) {
            selectedKey = username
        } else {
            selectedKey = null
            // The flag is raised only for the duration of this programmatic setSelection call.
            suppressListener = true
            spinner.setSelection(index, false)
            suppressListener = false
        }
    }

    class OrganizerAdapter internal constructor(private val context: Context) : BaseAdapter() {
        private var items: MutableList<OrganizerEntry> = mutableListOf()

        override fun getCount(): Int {
            return items.size
        }

        /**
         * Wraps the stored pair in a fresh OrganizerEntry, so selectedItem is an OrganizerEntry;
         * an invalid index throws from the list lookup.
         */
        override fun getItem(i: Int): Any {
            return OrganizerEntry.of(getPairAt(i))
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        fun getPairAt(position: Int): Pair<String, String> {
            return items.get(position).pair
        }

        /**
         * Linear scan that compares each row's key with the username; returns the first match or
         * -1.
         */
        fun indexOfKey(username: String): Int {
            items.forEachIndexed { index, entry ->
                if (OrganizerEntry.keyOf(entry.pair) == username) return index
            }
            return -1
        }

        fun getPairOrNull(position: Int): Pair<String, String>? {
            return items.getOrNull(position)?.pair
        }

        /**
         * A null map leaves the adapter empty. Otherwise rows follow the map's insertion order,
         * and each pair is normalized before it is wrapped.
         */
        fun setItems(myExtension: LinkedHashMap<String, String>?) {
            items = myExtension?.entries
                ?.map { OrganizerEntry.normalize(it.key to it.value) }
                ?.map { OrganizerEntry.of(it) }
                ?.toMutableList()
                ?: mutableListOf()
            this.notifyDataSetChanged()
        }

        override fun getView(position: Int, _view: View?, parent: ViewGroup?): View {
            return inflateView(_view, context).apply {
                text = getPairOrNull(position)?.let { OrganizerEntry.displayOf(it) }
            }
        }

        companion object {
            private fun inflateView(convertView: View?, context: Context): TextView {
                return View.inflate(context, R.layout.virtualmeeting_spinner_dropdown_item, null)
                        as TextView
            }
        }
    }
}
