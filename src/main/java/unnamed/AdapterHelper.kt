/*
 * The fragment side of the contact picker's view contract. It inflates the picker layout, hides
 * its menu row, sets up a vertical RecyclerView and hooks the search field to the presenter. The
 * presenter arrives later through setPresenter; until then, text changes and lifecycle calls skip
 * it. Once set, it is started on each resume and stopped on each pause, and it drives the list by
 * handing over an adapter and asking for refreshes.
 */
package unnamed

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.contacts.picker.ContactPickerPresenter
import welsanor.com.root.R

/**
 * One page of the contact picker: a search field over a list of contacts. Its presenter fills the
 * list and hears every change of the search text.
 */
open class AdapterHelper : Fragment(), ContactPickerView {

    /** Told which row was tapped. */
    interface AdapterListener {
        fun onItemClick(position: Int)
    }

    private lateinit var currentPresenter: ContactPickerPresenter

    /** The presenter handed over through [setPresenter]. */
    val presenter: ContactPickerPresenter
        get() = currentPresenter

    lateinit var recyclerView: RecyclerView

    private var searchField: EditText? = null

    /** Passes each change of the search text to the presenter. */
    val textWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Text typed before setPresenter is not forwarded; the presenter sees the text only at
            // the next change.
            if (::currentPresenter.isInitialized) {
                presenter.onSearchTextChanged(s?.toString())
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_contact_picker_temp, container, false)
        // A plain page has no source choice.
        view.findViewById<View>(R.id.rlMenu).visibility = View.GONE
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // The layout may lack the field, in which case setSearchText does nothing. When the field
        // exists, setText fires textWatcher, so the presenter is also told of text it set itself.
        searchField = view.findViewById<EditText>(R.id.edtSearch)?.also {
            it.addTextChangedListener(textWatcher)
        }
    }

    override fun onResume() {
        super.onResume()
        if (::currentPresenter.isInitialized) {
            presenter.start()
        }
    }

    override fun onPause() {
        super.onPause()
        if (::currentPresenter.isInitialized) {
            presenter.stop()
        }
    }

    /**
     * A presenter set after onResume is not started until the next resume.
     */
    override fun setPresenter(presenter: ContactPickerPresenter) {
        currentPresenter = presenter
    }

    override fun setSearchText(text: String) {
        searchField?.setText(text)
    }

    /**
     * recyclerView is lateinit, so calling this before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    override fun setAdapter(adapter: RecyclerView.Adapter<*>) {
        recyclerView.adapter = adapter
    }

    override fun notifyDataSetChanged() {
        recyclerView.adapter?.notifyDataSetChanged()
    }
}
