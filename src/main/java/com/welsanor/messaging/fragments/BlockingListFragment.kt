/*
 * Shows the blocked addresses from BlockingManager in a RecyclerView and lets the user unblock one
 * through a confirmation dialog. The fragment is registered as a BlockListener while its view
 * exists. On each block state change it reloads the whole list on the UI thread and hands it to
 * the adapter. Unblocking therefore updates the screen only through that callback. blockedUsers
 * must match what the adapter shows, because click positions are resolved against it.
 */
package com.welsanor.messaging.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R
import com.welsanor.messaging.util.BlockingManager
import unnamed.BlockedJid
import unnamed.BlockedUserAdapter
import unnamed.BlockListener

class BlockingListFragment : Fragment(), BlockListener {
    lateinit var rootView: View
    lateinit var recyclerView: RecyclerView
    lateinit var mAdapter: BlockedUserAdapter
    var blockedUsers: List<BlockedJid> = ArrayList()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The list is read before the adapter is built, so the first render shows the current
        // block list.
        blockedUsers = BlockingManager.getInstance(requireActivity()).getBlockList()

        mAdapter = BlockedUserAdapter(requireActivity().application, blockedUsers)
        mAdapter.setOnItemClick { this.showUnblockDialog(it) }

        recyclerView = view.findViewById(R.id.rv_block_list)
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        recyclerView.adapter = mAdapter

        // This registration is paired with the removal in onDestroyView, so no callbacks are taken
        // once the view is gone.
        BlockingManager.getInstance(requireActivity()).addListener(this)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        BlockingManager.getInstance(requireActivity()).removeListener(this)
        super.onDestroyView()
    }

    private fun showUnblockDialog(position: Int) {
        // The adapter position indexes blockedUsers, which is the same list the adapter last
        // received.
        val blockItem = blockedUsers[position] ?: return
        val builder = AlertDialog.Builder(requireContext())

        builder.setTitle(R.string.unblock_button_title)
        // An entry with a null address is skipped without notice; the list is never edited here
        // and refreshes only through onBlockStateChanged.
        builder.setPositiveButton(R.string.confirm_ok) { dialogInterface, i ->
            BlockingManager.getInstance(requireActivity()).unblockJid(blockItem.address ?: return@setPositiveButton)
        }
        // Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.cancel) { dialogInterface, i ->

        }

        builder.create().show()
    }

    override fun onBlockStateChanged(newChanged: Boolean) {
        // The callback can arrive after the fragment is detached, where requireActivity would
        // throw.
        if (isAdded) {
            requireActivity().runOnUiThread {
                blockedUsers = BlockingManager.getInstance(requireActivity()).getBlockList()
                mAdapter.updateItems(blockedUsers)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflating with a null parent means the root's layout parameters are not applied.
        rootView = inflater.inflate(R.layout.blocking_list_fragment, null)
        return rootView
    }
}
