/*
 * Shows a list of statuses, highlights the one currently chosen, and passes the user's pick to a
 * shared settings view model. In onViewCreated the fragment registers LiveData observers, builds
 * the click listener and then the RecyclerView adapter, so observer callbacks may run before
 * entries, entryValues or the adapter are set. Contact names and ids from the view model become
 * two parallel lists: names fill the adapter, and ids are what gets sent back when a row is
 * tapped. Highlighting follows either a status pair or a status value. An indefinite snackbar with
 * a spinner shows while the view model reports saving.
 */
package com.welsanor.settings.v2.categories

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RadioButton

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.welsanor.settings.v2.RootSettingsCategoryActivity

import welsanor.com.root.R

import kotlin.jvm.internal.FunctionAdapter
import unnamed.Logger2
import androidx.lifecycle.Observer
import unnamed.RootSettingsViewModel
import unnamed.StatusAdapter

class NumberingStatusFragment(viewModel: RootSettingsViewModel? = null) : Fragment() {

    // Recreated by the framework with no arguments, the fragment takes the view model of its activity.
    val viewModel: RootSettingsViewModel by lazy { viewModel ?: (requireActivity() as RootSettingsCategoryActivity).settingsCategoryViewModel }

    /**
     * Parallel to entryValues: index i here is the displayed text for the value at index i there.
     */
    private lateinit var entries: ArrayList<CharSequence>
    private lateinit var entryValues: ArrayList<CharSequence>
    private lateinit var itemClickListener: StatusAdapter.OnItemClickListener

    private lateinit var followRadioButton: RadioButton
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: StatusAdapter
    private var menu: Menu? = null
    // Looked up when the menu is built: a recreated fragment is created before its activity has a view.
    private val toolbar: Toolbar by lazy { requireActivity().findViewById<Toolbar>(R.id.toolbar) }
    private lateinit var prefs: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    private var snackbar: Snackbar? = null

    @SuppressLint("RestrictedApi")
    private fun showLoading(show: Boolean) {
        // The snackbar is built once per view, only when a view exists, and reused; without a view, show
        // and dismiss do nothing.
        if (snackbar == null && view != null) {
            // LENGTH_INDEFINITE keeps the snackbar up until the saving observer passes false or
            // the view is destroyed; the added ProgressBar gives it a spinner.
            snackbar = Snackbar.make(requireView(), R.string.simple_mode_loading_msg, Snackbar.LENGTH_INDEFINITE).also { snackbar ->
                val snackbarLayout = snackbar.view as Snackbar.SnackbarLayout
                snackbarLayout.addView(ProgressBar(activity))
            }
        }
        if (show)
            snackbar?.show()
        else
            snackbar?.dismiss()
    }

    override fun onResume() {
        super.onResume()
        // Reloads contacts on every resume, so the names and ids observers run again with fresh
        // lists.
        viewModel.loadContacts()
        adapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        snackbar?.dismiss()
        // Cleared so the next view gets a snackbar bound to that view rather than to the destroyed
        // one.
        snackbar = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setActionBarTitle(getString(R.string.current_status))
        prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        editor = prefs.edit()

        viewModel.getSimpleModeSaving().observe(viewLifecycleOwner, FunctionObserver { newLoading ->
            showLoading(newLoading as Boolean)
        })

        viewModel.getContactNames().observe(viewLifecycleOwner, FunctionObserver {
            @Suppress("UNCHECKED_CAST")
            val names = it as ArrayList<CharSequence>
            // An empty name list leaves the current rows alone. If the ids are null, only the
            // names are stored and the adapter is not refilled.
            if (names.isNotEmpty()) {
                @Suppress("UNCHECKED_CAST")
                updateEntries(names, viewModel.getContactIds().value as ArrayList<CharSequence>?)
            }
        })
        viewModel.getStatusPair().observe(viewLifecycleOwner, FunctionObserver { statusPair ->
            try {
                @Suppress("UNCHECKED_CAST")
                val pair = statusPair as Pair<String, String>
                Logger2.log(pair.first, pair.second)
                // Highlights by the first element of the pair, which is what is logged as the
                // first part of the pair.
                adapter.highlight(pair.first)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
        viewModel.getSimpleModeStatus().observe(viewLifecycleOwner, FunctionObserver {
            try {
                // Guards against an emission that arrives before setupRecyclerView has created the
                // adapter.
                if (it is String && this::adapter.isInitialized) {
                    Logger2.log("showSelectedStatus : $it")
                    // Maps a value to its display text. For example, entryValues [a, b] and
                    // entries [X, Y] with status b highlight Y. An unknown status gives index -1
                    // and throws, and the catch only prints that.
                    adapter.highlight(entries[entryValues.indexOf(it)].toString())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })

        itemClickListener = object : StatusAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // The tapped position indexes both lists. The view model receives the value, not
                // the display text.
                Logger2.log("Selected Entries : %s ,Value : %s ,pos: %s", entries[position], entryValues[position], position)
                viewModel.selectStatus(entryValues[position])
            }
        }

        setupRecyclerView(view)
    }

    private fun setupRecyclerView(view: View) {
        followRadioButton = view.findViewById(R.id.rb_follow)
        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Starts with no rows; updateEntries fills it once both names and ids are available.
        adapter = StatusAdapter(requireActivity(), ArrayList<CharSequence>(), itemClickListener)

        recyclerView.addItemDecoration(
                DividerItemDecoration(requireContext(), LinearLayoutManager(context).orientation)
        )
        recyclerView.adapter = adapter
    }

    fun setActionBarTitle(title: String) {
        (activity as AppCompatActivity?)?.supportActionBar?.title = title
    }

    /**
     * The caller's lists are kept as they are, not copied, so later changes to them show up in the
     * click and highlight lookups.
     */
    fun updateEntries(entries: ArrayList<CharSequence>, entryValues: ArrayList<CharSequence>?) {
        this.entries = entries
        if (entryValues != null) {
            this.entryValues = entryValues
            adapter.setItems(entries)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        this.menu = menu
        inflater.inflate(R.menu.save_menu, menu)
        // The save group is inflated but hidden, and the toolbar's own menu is then emptied, so
        // this screen shows no save actions.
        menu.setGroupVisible(R.id.group_save, false)
        toolbar.menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.current_status_fragment, container, false)
    }

    // Wraps a Kotlin function so it can be registered as a LiveData observer.
    class FunctionObserver(private val function: Function1<Any?, Unit>) : Observer<Any?>, FunctionAdapter {
        override fun onChanged(value: Any?) {
            function.invoke(value)
        }

        override fun getFunctionDelegate() = function

        /**
         * Any observer that also exposes a function delegate counts as equal when the delegates
         * are equal, so two wrappers around the same lambda match; hashCode uses the same delegate
         * to stay consistent.
         */
        override fun equals(other: Any?): Boolean {
            return when {
                other !is Observer<*> -> false
                other !is FunctionAdapter -> false
                else -> functionDelegate == other.functionDelegate
            }
        }

        override fun hashCode(): Int {
            return functionDelegate.hashCode()
        }
    }
}
