/*
 * Lists the broadcast groups stored in MessageInfoPrefs and lets the user toggle each one in
 * selectedGroups by tapping its row. The hosting activity reads selectedGroups to start a
 * broadcast. The adapter receives this fragment along with the group list. findGroupIndex and
 * isGroupSelected report a group's selection state. The selection is emptied each time
 * onActivityCreated runs.
 */
package com.welsanor.messaging.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.welsanor.messaging.R
import com.welsanor.messaging.model.MessageInfoPrefs
import com.welsanor.messaging.v2.data.Group
import unnamed.GroupSelectAdapter

class FrsipBroadcastListFragment : Fragment(), AdapterView.OnItemClickListener {

    private lateinit var chatsList: ListView
    private var adapter: GroupSelectAdapter? = null

    var groups = ArrayList<Group>()
    var selectedGroups = ArrayList<Group>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_broadcast_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        chatsList = view?.findViewById<ListView>(R.id.chatsList) as ListView
        chatsList.onItemClickListener = this

        // Starts with no groups selected.
        selectedGroups = ArrayList()
        loadBroadcastGroups()
    }

    private fun loadBroadcastGroups() {
        groups = MessageInfoPrefs.getBroadcastList(requireContext())

        // A new adapter is made when there is none or the list shows a different one; otherwise
        // the existing one is only told to redraw.
        if (adapter == null || chatsList.adapter !== adapter) {
            adapter = GroupSelectAdapter(requireContext(), groups, this)
            chatsList.adapter = adapter
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Matches with Group's equals and returns -1 when the selection is empty, the group is null,
     * or no match exists.
     */
    fun findGroupIndex(group: Group?): Int {
        if (selectedGroups.isEmpty() || group == null) {
            return -1
        }

        var i = 0
        val length = selectedGroups.size
        while (i < length) {
            val item = selectedGroups[i]
            if (item == group) {
                return i
            }
            i++
        }
        return -1
    }

    fun isGroupSelected(group: Group?): Boolean {
        if (selectedGroups.isEmpty() || group == null) {
            return false
        }
        // Unlike findGroupIndex, this compares by id only.
        return selectedGroups.any { it.id == group.id }
    }

    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val groupItem = adapter?.getItem(position)

        // Tapping toggles the group, so with [A, B] selected, tapping A leaves [B] and tapping C
        // gives [A, B, C].
        groupItem?.let {
            val index = findGroupIndex(it)
            if (index >= 0) {
                selectedGroups.removeAt(index)
            } else {
                selectedGroups.add(it)
            }
        }

        // Redraws every row so each one shows its new selection state.
        adapter?.notifyDataSetChanged()
    }
}
