/*
 * Shows the voicemail list from the hosting activity's shared view model, with an empty-state
 * placeholder, pull-to-refresh, an edit bar for bulk delete and mark-as-read, and contact
 * presence. onViewCreated gets the view model from VoiceMailActivity, clears the adapter and calls
 * initView. initView binds the views and registers LiveData observers tied to the view lifecycle.
 * Data flows one way: the view model publishes lists, selection, loading state and call or file
 * events, and the fragment pushes them into VoiceMailListAdapter and the views. The one-shot
 * events audioCallReady and filePathData are reset by writing a neutral value back once handled.
 */
package com.welsanor.call.voicemail

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.call.R
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.presence.PresenceHelper
import java.io.File
import unnamed.AppUtils
import unnamed.DeviceFeatures
import unnamed.DrawableDividerItemDecoration
import unnamed.Logger2

class VoiceMailFragment : Fragment() {

    lateinit var recyclerView: RecyclerView
    private lateinit var placeHolder: LinearLayout
    private lateinit var editLayout: RelativeLayout
    private lateinit var deleteAll: TextView
    private lateinit var markAsRead: TextView
    private lateinit var selectAll: CheckBox
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Stays null until the first non-empty list arrives. Every adapter call below uses ?. so that
     * events before then do nothing.
     */
    private var adapter: VoiceMailListAdapter? = null
    /**
     * Owned by the activity, so the list, the selection and the edit mode outlive this fragment's
     * view.
     */
    lateinit var viewModel: VoiceMailViewModel

    private fun initView(view: View) {
        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        recyclerView.addItemDecoration(
            DrawableDividerItemDecoration(
                recyclerView.context,
                R.drawable.line_divider
            )
        )

        placeHolder = view.findViewById(R.id.emptyPlaceHolder)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)

        editLayout = view.findViewById(R.id.rl_edit)
        deleteAll = view.findViewById(R.id.tv_delete_all)
        markAsRead = view.findViewById(R.id.tv_mark_as_read)
        selectAll = view.findViewById(R.id.cb_select_all)

        deleteAll.setOnClickListener { showDeleteDialog() }

        markAsRead.setOnClickListener { showMarkAsReadDialog() }

        // The view model changes the selection, and the list is then redrawn right away with the
        // current items so each row's checkbox matches.
        selectAll.setOnClickListener {
            if (selectAll.isChecked) {
                viewModel.selectAllVoiceMails()
            } else {
                viewModel.clearSelection()
            }

            viewModel.voiceMailsLiveData.value?.let { adapter?.updateVoiceMails(it) }
        }

        viewModel.voiceMailsLiveData.observe(viewLifecycleOwner, Observer { voiceMailList ->
            Logger2.info("Voicemail list update")
            // A null or empty list shows the placeholder. Any existing adapter keeps its old rows,
            // hidden, until the next non-empty list replaces them.
            if (voiceMailList != null && !voiceMailList.isEmpty()) {
                recyclerView.visibility = View.VISIBLE
                placeHolder.visibility = View.GONE

                // The adapter is built only on the first non-empty list, and presence is
                // subscribed there. That happens once per view, after an adapter exists to receive
                // setPresenceMap.
                if (adapter == null) {
                    adapter = VoiceMailListAdapter(requireContext(), voiceMailList, viewModel)
                    recyclerView.adapter = adapter

                    subscribePresence()

                } else {
                    adapter?.updateVoiceMails(voiceMailList)
                }
            } else {
                recyclerView.visibility = View.GONE
                placeHolder.visibility = View.VISIBLE
            }
        })

        viewModel.loadingLiveData.observe(viewLifecycleOwner, Observer { loading ->
            swipeRefreshLayout.isRefreshing = loading
        })

        // LiveData hands its latest value to each new observer, so a true left in place would
        // start a second call when the view is recreated. Writing false after startCall consumes
        // the event.
        viewModel.audioCallReady.observe(viewLifecycleOwner, Observer {
            if (it == true) {
                val application = requireActivity().application as FrsipApplication
                application.startCall(
                    requireActivity(),
                    viewModel.callName,
                    viewModel.callNumber
                )
                viewModel.audioCallReady.value = false
            }
        })

        viewModel.filePathData.observe(viewLifecycleOwner, Observer {
            if (it.isNotEmpty()) {
                try {
                    val file = File(it)
                    val videoURI =
                        FileProvider.getUriForFile(requireContext(), DeviceFeatures.getFileProviderAuthority(), file)
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The flags grant the receiving viewer access to the content URI.
                    intent.setDataAndType(videoURI, "video/*")
                    intent.addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                    requireActivity().startActivity(intent)
                } catch (e: Throwable) {
                    Toast.makeText(
                        context,
                        requireContext().getString(R.string.no_compatible_viewer),
                        Toast.LENGTH_SHORT
                    ).show()
                    Logger2.error(e)
                }
                // Cleared whether or not the viewer opened, so the same path is not replayed when
                // an observer attaches again.
                viewModel.filePathData.value = ""
            }
        })

        swipeRefreshLayout.setOnRefreshListener { viewModel.loadVoiceMails() }

        // Any selection change redraws the whole current list so that the row checkboxes follow
        // the view model.
        viewModel.selectedVoiceMailsLiveData.observe(viewLifecycleOwner, Observer {
            Logger2.info("viewModel Selected list update")
            adapter?.updateVoiceMails(viewModel.voiceMailsLiveData.value!!)
        })

        // Entering edit mode shows the bar and unticks select-all. Leaving it hides the bar and
        // drops the selection. In both cases playback state is cleared and the rows are redrawn,
        // since their layout depends on the mode.
        viewModel.deleteEnabledData.observe(viewLifecycleOwner, Observer {
            Logger2.info("viewModel editMode update")
            if (it) {
                editLayout.visibility = View.VISIBLE
                selectAll.isChecked = false
            } else {
                editLayout.visibility = View.GONE
                viewModel.clearSelection()
            }
            adapter?.clearPlayingPosition()
            adapter?.updateVoiceMails(viewModel.voiceMailsLiveData.value!!)
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_voicemail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast requires the host to be VoiceMailActivity and throws otherwise.
        viewModel = (activity as VoiceMailActivity).voiceMailViewModel
        // Cleared so the list observer builds a new adapter for this view's RecyclerView and
        // subscribes presence again under the new view lifecycle.
        adapter = null
        initView(view)
    }

    override fun onDestroyView() {
        // Lets the adapter free its resources before the view is torn down.
        adapter?.release()
        super.onDestroyView()
    }

    /**
     * Only unread items from the selection are sent to the view model. For example, 3 selected
     * items with 1 already read opens the dialog, and confirming marks 2. If every selected item
     * is read, a select-unread toast appears. With nothing selected, the select-items toast
     * appears.
     */
    fun showMarkAsReadDialog() {
        val selectedVoiceMails = viewModel.selectedVoiceMailsLiveData.value

        if (selectedVoiceMails?.size!! > 0) {
            val readMailList =
                selectedVoiceMails!!.filterTo(ArrayList()) { voicemailData -> !voicemailData.isRead() }
            if (readMailList.isNotEmpty()) {
                val alertDialog = AlertDialog.Builder(activity)
                alertDialog.setTitle(getString(R.string.read_voicemails))
                alertDialog.setMessage(getString(R.string.confirm_mark_read))
                // The dialog cannot be dismissed by tapping outside it or pressing back, so the
                // user must choose one of the two buttons.
                alertDialog.setCancelable(false)
                alertDialog.setPositiveButton(getString(R.string.mark_as_read)) { _, _ ->
                    viewModel.readVoiceMails(readMailList)
                }
                alertDialog.setNegativeButton(R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                alertDialog.create().show()
            } else {
                Toast.makeText(context, getString(R.string.select_unread), Toast.LENGTH_SHORT)
                    .show()
            }
        } else {
            Toast.makeText(context, getString(R.string.select_list_items), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows a confirmation only when at least one item is selected. On confirm, the view model
     * deletes the whole current selection.
     */
    fun showDeleteDialog() {
        if (viewModel.selectedVoiceMailsLiveData.value?.size!! > 0) {
            //initialize the dialog
            val alertDialog = AlertDialog.Builder(activity)
            alertDialog.setTitle(getString(R.string.delete_voicemails))
            alertDialog.setMessage(getString(R.string.confirm_delete_voicemails))
            alertDialog.setCancelable(false)
            //click listener
            alertDialog.setPositiveButton(getString(R.string.delete)) { _, _ ->
                viewModel.deleteSelectedVoiceMails()
            }
            alertDialog.setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            //finally create and show dialog
            alertDialog.create().show()
        } else {
            Toast.makeText(context, getString(R.string.select_list_items), Toast.LENGTH_SHORT).show()
        }
    }

    //Presence Subscription
    private fun subscribePresence() {
        // Presence is observed only when the version check passes. Otherwise setPresenceMap is
        // never called and the adapter works without presence data.
        if (AppUtils.isLoginVersionAtLeast53(requireContext())) {
            Logger2.debug("Update Presence")
            val presenceData =
                PresenceHelper.getInstance(requireContext()).presenceData
            // Tied to viewLifecycleOwner, so the observer is removed with the view. The next view
            // subscribes again through the adapter-creation path.
            presenceData.observe(viewLifecycleOwner, Observer { presenceMap ->
                Logger2.debug("presence Map updated : ")
                adapter?.setPresenceMap(presenceMap)
            })
        }

    }
}
