/*
 * Shows the voicemail greetings held by the hosting VoiceMailActivity's view model, switching
 * between a RecyclerView and an empty placeholder as the observed list changes. Pull-to-refresh
 * asks the view model to fetch again, and its loading LiveData drives the refresh spinner. When
 * selectionChanged turns true, a dialog asks whether to delete: confirming passes selectedType to
 * deleteGreetings, and cancelling sets selectionChanged back to false.
 */
package com.welsanor.call.voicemail

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.call.R
import unnamed.Logger2

class GreetingsFragment : Fragment() {

    lateinit var recyclerView: RecyclerView
    lateinit var placeHolder: LinearLayout
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Stays null until the first non-empty list arrives.
     */
    var adapter: GreetingsAdapter? = null
    lateinit var greetingsViewModel: GreetingsViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_greeting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws ClassCastException if this fragment is hosted by any activity other than
        // VoiceMailActivity.
        greetingsViewModel = (activity as VoiceMailActivity).greetingsViewModel
        initView(view)
    }

    private fun initView(view: View) {
        Logger2.i("Greetings initView")
        recyclerView = view.findViewById(R.id.rv_greetings)
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        placeHolder = view.findViewById(R.id.emptyPlaceHolder)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)



        // Observers bound to viewLifecycleOwner are removed when the view is destroyed, so they
        // never touch views from an old layout.
        greetingsViewModel.greetingsView.observe(viewLifecycleOwner, Observer { greetings ->
            Logger2.i("Voicemail list update")
            // A null list and an empty list both show the placeholder, and the adapter keeps its
            // last list while hidden.
            if (greetings != null && greetings.isNotEmpty()) {
                recyclerView.visibility = View.VISIBLE
                placeHolder.visibility = View.GONE
                // The adapter is built once; later lists are handed to the existing adapter
                // through updateGreetings.
                if (adapter == null) {
                    adapter =
                        GreetingsAdapter(requireContext(), greetings, greetingsViewModel)
                    recyclerView.adapter = adapter
                } else {
                    adapter?.updateGreetings(greetings)
                }
            } else {
                recyclerView.visibility = View.GONE
                placeHolder.visibility = View.VISIBLE
            }
        })


        greetingsViewModel.loading.observe(viewLifecycleOwner, {
            // The Boolean loading value drives the refresh spinner directly, so the spinner stops
            // only when the view model reports false.
            swipeRefreshLayout.isRefreshing = it
        })

        swipeRefreshLayout.setOnRefreshListener { onRefresh() }

        // Ask for confirmation once greetings are selected for deletion
        greetingsViewModel.selectionChanged.observe(viewLifecycleOwner, Observer {
            if (it) {
                showDeleteConfirmation()
            }
        })
    }

    private fun onRefresh() {
        greetingsViewModel.fetchGreetings()
    }

    fun showDeleteConfirmation() {
        AlertDialog.Builder(activity).apply {
            setTitle(getString(R.string.delete_greeting))
            setMessage(getString(R.string.confirm_delete_greetings))
            // Back presses and outside taps cannot dismiss the dialog, so it closes only through
            // one of its two buttons.
            setCancelable(false)
            setPositiveButton(getString(R.string.delete)) { dialog, which ->
                onDeleteConfirmed(dialog, which)
            }
            setNegativeButton(R.string.cancel) { dialog, which ->
                onDeleteCancelled(dialog, which)
            }
        }.create().show()
    }

    private fun onDeleteConfirmed(dialog: DialogInterface, which: Int) {
        // Unlike cancel, this handler leaves selectionChanged unchanged.
        greetingsViewModel.deleteGreetings(greetingsViewModel.selectedType)
    }


    private fun onDeleteCancelled(dialog: DialogInterface, which: Int) {
        // LiveData gives its latest value to each new observer, so leaving this true would reopen
        // the dialog when the view is recreated.
        greetingsViewModel.selectionChanged.value = false
        dialog.dismiss()
    }
}
