/*
 * Shows blocked items in a ListView and lets the user unblock one through a confirmation dialog.
 * onCreateView inflates the layout, onActivityCreated then finds the list view and calls
 * loadBlockList, which reads the items from MessageInfoPrefs and installs a new adapter. A tap
 * opens a dialog whose positive button passes the item to
 * BlockListActions.companion.removeBlockItem, and the static refresh reloads the list.
 */
package com.welsanor.blockage

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import java.util.ArrayList
import java.util.HashMap
import org.linphone.RootApplication
import unnamed.BaseFragment
import unnamed.BlockListActions
import com.welsanor.messaging.model.BlockItem
import unnamed.BlockListAdapter
import welsanor.com.root.R
import com.welsanor.messaging.model.MessageInfoPrefs
import unnamed.UnblockCallback

class BlockListFragment : BaseFragment(), AdapterView.OnItemClickListener {
    lateinit var blockListView: ListView
    lateinit var blockListAdapter: BlockListAdapter
    private var cache: HashMap<*, *>? = null
    private var blockList: ArrayList<BlockItem> = ArrayList()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // If the view is null, or the id is not a ListView, the cast throws instead of leaving the
        // field unset.
        blockListView = view?.findViewById<View>(R.id.chatsList) as ListView
        blockListView.onItemClickListener = this
        loadBlockList()
    }

    fun getFullName2(jid: String): String {
        // The cast throws if the fragment is detached, because activity is then null.
        val app = activity?.application as RootApplication
        return app.formatDisplayName(jid)
    }

    fun loadBlockList() {
        // A new list object replaces the old one on each load, and the adapter built next is given
        // that new list.
        blockList = MessageInfoPrefs.getBlockList(activity)
        blockListAdapter = BlockListAdapter(activity, blockList, this)
        // This needs blockListView to be assigned already, so it only works once onActivityCreated has
        // run.
        blockListView.adapter = blockListAdapter
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A null item shows no dialog, so the tap does nothing.
        blockListAdapter.getItem(position)?.let {
            val builder = AlertDialog.Builder(activity)
            builder.setPositiveButton(R.string.unblock_button_title, UnblockListener(it))
            builder.setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            builder.create().show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_block_list, container, false)
    }

    inner class UnblockListener(val blockItem: BlockItem) : DialogInterface.OnClickListener {
        /**
         * UnblockCallback receives this listener, so it can reach the enclosing fragment through
         * this property.
         */
        val fragment: BlockListFragment get() = this@BlockListFragment

        override fun onClick(dialog: DialogInterface, which: Int) {
            // requireContext throws IllegalStateException if the fragment has been detached by the
            // time the button is pressed.
            BlockListActions.companion.removeBlockItem(requireContext(), blockItem, UnblockCallback(this))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    fun clearCache() {
        cache?.clear()
    }

    companion object {
        // Reloads the block list of the given fragment.
        @JvmStatic
        fun refresh(fragment: BlockListFragment) {
            // This sets a new adapter on the ListView, so it must be called on the main thread.
            fragment.loadBlockList()
        }
    }
}
