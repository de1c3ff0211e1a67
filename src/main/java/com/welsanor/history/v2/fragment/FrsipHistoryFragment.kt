/*
 * Shows a history list of call logs, with a filter spinner, an edit mode and a clear-all dialog,
 * while subclasses supply the colors and decide what a tap or long press on an item does.
 * bindViews builds the adapter, the RecyclerView with date section headers, and the click and
 * spinner handlers. onViewCreated then observes the view model's call logs, its loading value
 * (used as the edit-mode flag) and its empty message. User actions go to the view model, and the
 * observers push the results back into the views. The first item of each non-empty list is stored
 * in the shared companion selectedItem.
 */
package com.welsanor.history.v2.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.history.R
import com.welsanor.history.v2.data.source.HistoryRepository
import com.welsanor.history.v2.viewmodel.HistoryViewModel
import java.util.Calendar
import androidx.core.content.ContextCompat
import unnamed.DateFormatter
import unnamed.HistoryAdapter
import com.welsanor.history.v2.model.CallLog as HistoryItem
import unnamed.HistoryItemListener
import unnamed.HistoryViewModelFactory

public abstract class FrsipHistoryFragment : Fragment(), HistoryItemListener {
    public companion object {
        /**
         * Shared across all instances and set only when a non-empty list arrives. Reading it
         * before then throws UninitializedPropertyAccessException.
         */
        public lateinit var selectedItem: HistoryItem
    }

    /**
     * The factory lambda runs lazily on first access, so it needs the fragment attached to an
     * activity at that point.
     */
    protected val historyViewModel: HistoryViewModel by viewModels {
        HistoryViewModelFactory(
            requireActivity().application,
            HistoryRepository.getInstance(requireActivity().application)
        )
    }

    protected lateinit var recyclerView: RecyclerView
    protected lateinit var emptyView: TextView

    private lateinit var editLayout: LinearLayout
    private lateinit var editView: FrameLayout
    private lateinit var deleteView: TextView
    private lateinit var confirmView: TextView
    private lateinit var mAdapter: HistoryAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    /**
     * All of these values except getBackgroundColor go straight into HistoryAdapter.
     * getBackgroundColor is passed to ContextCompat.getDrawable as a resource id, and 0 means use
     * the fallback.
     */
    protected abstract fun getBackgroundColor(): Int
    protected abstract fun getIconColor(): Int
    protected abstract fun getPrimaryColor(): Int
    protected abstract fun getSecondaryColor(): Int
    protected abstract fun getDividerColor(): Int
    protected abstract fun getSelectedColor(): Int
    protected abstract fun getTimeColor(): Int
    protected abstract fun getDurationColor(): Int

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must run before the observers below, because they touch the lateinit mAdapter,
        // recyclerView and emptyView that bindViews assigns.
        bindViews(view)
        with(historyViewModel) {
            // These observers use the view lifecycle owner, so they follow this view's lifetime
            // rather than the activity's.
            callLogs.observe(viewLifecycleOwner) { callLogs: List<HistoryItem>? ->
                mAdapter.submitList(callLogs)
                // Exactly one of the list and the empty view is visible. For example, an empty
                // list sets the list to GONE and the empty text to VISIBLE.
                recyclerView.visibility = if (callLogs!!.isNotEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                emptyView.visibility = if (callLogs.isEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                // An empty list leaves selectedItem at its previous value.
                if (callLogs.isNotEmpty()) {
                    selectedItem = callLogs[0]
                }
            }
            // A true value enters edit mode in both the header views and the adapter, and false
            // leaves it. Null values are ignored.
            loading.observe(viewLifecycleOwner) { edit ->
                edit?.let {
                    updateEditMode(it)
                    mAdapter.setEditMode(it)
                }
            }
            emptyMessage.observe(viewLifecycleOwner) { message -> emptyView.text = message }
        }

        super.onViewCreated(view, savedInstanceState)
    }

    private fun bindViews(view: View) {
        editLayout = view.findViewById(R.id.llEditMode)
        editView = view.findViewById(R.id.edit)
        deleteView = view.findViewById(R.id.deleteAll)
        confirmView = view.findViewById(R.id.ok)
        emptyView = view.findViewById(R.id.noCallHistory)

        // These clicks only change the view model's value. The loading observer then applies the
        // visibility changes, so the views follow the LiveData rather than the click.
        editView.setOnClickListener { historyViewModel.setLoading(true) }
        deleteView.setOnClickListener { showClearAllDialog() }
        confirmView.setOnClickListener { historyViewModel.setLoading(false) }

        mAdapter = HistoryAdapter(
            requireActivity(),
            getPrimaryColor(),
            getSecondaryColor(),
            getIconColor(),
            getDividerColor(),
            getSelectedColor(),
            getTimeColor(),
            getDurationColor()
        ).apply { setListener(this@FrsipHistoryFragment) }
        recyclerView = view.findViewById<RecyclerView>(R.id.historyList).apply {
            adapter = mAdapter
            layoutManager = LinearLayoutManager(requireActivity())
            //Disable this item animator
            itemAnimator = null
            val dividerItemDecoration = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
            addItemDecoration(dividerItemDecoration)
            // Each position is looked up in the adapter's current list, so it must index that
            // list. Title and subtitle format the same timestamp with the same formatter, so both
            // return identical text.
            addItemDecoration(
                SectionHeaderDecoration(
                    requireActivity(),
                    object : SectionHeaderDecoration.SectionTitleProvider {
                        override fun getTitle(position: Int): String {
                            val calendar = Calendar.getInstance()
                            calendar.timeInMillis = mAdapter.currentList[position].time
                            return DateFormatter.format(requireActivity(), calendar)
                        }

                        override fun getSubtitle(position: Int): String {
                            val calendar = Calendar.getInstance()
                            calendar.timeInMillis = mAdapter.currentList[position].time
                            return DateFormatter.format(requireActivity(), calendar)
                        }
                    })
            )
        }
        // If getBackgroundColor returns 0, the menu bar falls back to the platform black color
        // resource.
        with(view.findViewById<RelativeLayout>(R.id.rlMenu)) {
            background = ContextCompat.getDrawable(
                requireActivity(),
                if (getBackgroundColor() != 0) {
                    getBackgroundColor()
                } else {
                    android.R.color.black
                }
            )
        }
        val spinner = view.findViewById<Spinner>(R.id.spinHistoryTypes)
        val historyTypesAdapter = ArrayAdapter<String>(
            requireActivity(), R.layout.spinner_title,
            spinner.resources.getStringArray(R.array.history_types)
        )
        historyTypesAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        spinner.adapter = historyTypesAdapter
        // The spinner position is the index into the history_types array, so the array order
        // decides which filter index the view model receives.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                historyViewModel.applyFilterMode(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Positions are resolved against the adapter's current list at the time of the click, so they
     * match what is on screen.
     */
    override fun onItemClick(position: Int) = openHistoryItem(mAdapter.currentList[position])

    override fun onItemLongClick(position: Int) {
        showHistoryItemMenu(mAdapter.currentList[position])
    }

    protected abstract fun showHistoryItemMenu(item: HistoryItem)

    /**
     * The edit button is always the opposite of the other three views. For example, true hides
     * edit and shows delete-all, ok and the edit layout.
     */
    private fun updateEditMode(editMode: Boolean?) {
        if (editMode != null) {
            editView.visibility = if (!editMode) View.VISIBLE else View.GONE
            deleteView.visibility = if (editMode) View.VISIBLE else View.GONE
            confirmView.visibility = if (editMode) View.VISIBLE else View.GONE
            editLayout.visibility = if (editMode) View.VISIBLE else View.GONE
        }
    }

    override fun onItemDelete(position: Int) {
        // Deletes by the item's id rather than its position. The list update then comes back
        // through the callLogs observer.
        historyViewModel.deleteCallLogById(mAdapter.currentList[position].id)
    }

    /**
     * Cancel only closes the dialog. All call logs are cleared only on the positive button, after
     * the dialog is dismissed.
     */
    private fun showClearAllDialog() {
        val alertBuilder = AlertDialog.Builder(requireActivity())
        alertBuilder.setTitle(R.string.clear_all_history)
        alertBuilder.setMessage(R.string.about_to_delete_all_phone_call_history)
        alertBuilder.setIcon(android.R.drawable.ic_dialog_alert)
        alertBuilder.setNegativeButton(getString(R.string.cancel_add)) { dialog, _ -> dialog.dismiss() }
            .setPositiveButton(R.string.continue_text) { dialog, _ ->
                dialog.dismiss()
                historyViewModel.clearAllCallLogs()
            }.show()
    }

    /**
     * Called from onItemClick with the tapped item from the adapter's current list.
     */
    protected abstract fun openHistoryItem(item: HistoryItem)
}
