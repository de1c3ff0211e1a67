/*
 * Shows a bottom sheet listing group participants that match a search, so the user can pick one to
 * mention. The list comes from the activity-scoped `MessageListViewModel`. Each emission of
 * `searchedParticipantsLive` resizes the list and refreshes the adapter. Tapping a row hands that
 * participant's display name to the host `MessageListActivity` as a mention and hides the host's
 * container for the sheet. The host activity must be a `MessageListActivity`, since the click
 * handler casts to it.
 */
package com.welsanor.messaging.v2.show.group.member

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.message.list.MessageListActivity
import com.welsanor.messaging.v2.message.list.MessageListViewModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import unnamed.Logger2
import unnamed.ViewModelFactoryHelper

class ShowGroupMemberDetailsFragment : BottomSheetDialogFragment(),
    ParticipantAdapter.OnItemClickListener {

    /**
     * Scoped to the activity, so this sheet shares participant search state with its host. It may
     * be created here first (the sheet is inflated with the host's layout), so it is given the same
     * launching extras as the host gives it.
     */
    private val viewModel by activityViewModels<MessageListViewModel> {
        ViewModelFactoryHelper.create(
            activity!!.application, activity!!.intent.extras
        )
    }
    private lateinit var mAdapter: ParticipantAdapter
    lateinit var mListViewContacts: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_show_group_member, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mListViewContacts = view.findViewById<RecyclerView>(R.id.lvSearch)
        // The adapter receives the shared view model rather than a list, and is only told to
        // redraw when the observer below fires.
        mAdapter = ParticipantAdapter(requireActivity(), viewModel)

        mAdapter.apply {
            setOnItemClickListener(this@ShowGroupMemberDetailsFragment)
        }
        mListViewContacts.adapter = mAdapter
        mListViewContacts.layoutManager = LinearLayoutManager(requireContext())

        viewModel.searchedParticipantsLive.observe(viewLifecycleOwner, Observer { list ->
            updateMemberListLayout(list)
        })
    }

    /**
     * A list with exactly one participant gets the smaller single-row height. Zero or many
     * participants keep the default height. The layout params are rebuilt as `RelativeLayout`
     * params, which assumes the list's parent is a `RelativeLayout`.
     */
    private fun updateMemberListLayout(list: List<ParticipantUser>) {
        Logger2.log("mParticipants size" + list.size)
        var height: Int =
            resources.getDimensionPixelSize(R.dimen.group_member_list_for_tag_height_default)
        if (list.size == 1) {
            height =
                resources.getDimensionPixelSize(R.dimen.group_member_list_for_tag_height_single)
        }


        mListViewContacts.layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height
        )
        mAdapter.notifyDataSetChanged()
    }


    companion object {}
    /**
     * Looks up the tapped participant by position in the view model's current list, not in the
     * adapter. If the list or the user is null, an empty string is inserted. The sheet is closed
     * by hiding the host container instead of dismissing the dialog.
     */
    override fun onItemClick(view: View, position: Int) {
        (activity as MessageListActivity).insertMention(
            (viewModel.searchedParticipantsLive.value?.get(position)?.user?.getDisplayName(
                requireContext()
            ) ?: "")
        )

        (activity as MessageListActivity).groupMemberListFragmentContainer.visibility = View.GONE


    }
}
