/*
 * Shows every message with an attachment as a three-column grid, backed by the activity's shared
 * AttachmentViewModel. Opening it sets the titles for the list state, and tapping a cell hands
 * that cell's index to the view model.
 */
package com.welsanor.messaging.v2.attachment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.MessageDetails
import unnamed.AttachmentAdapter
import unnamed.ImageLoader
import unnamed.OnItemClickListener

class AttachmentListFragment : Fragment(R.layout.fragment_attachment_list) {

    private val viewModel: AttachmentViewModel by activityViewModels()
    private lateinit var rvAttachmentList: RecyclerView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // -2 stands for the attachment list rather than a single attachment
        viewModel.updateTitles(-2)
        bindRecyclerView(view)
        observeItems()
        super.onViewCreated(view, savedInstanceState)
    }

    private fun bindRecyclerView(view: View) {
        rvAttachmentList = view.findViewById(R.id.rv_attachment_list)
        rvAttachmentList.layoutManager = GridLayoutManager(requireActivity(), 3)
    }

    private fun observeItems() {
        viewModel.messagesWithAttachment.observe(viewLifecycleOwner, ::updateList)
    }

    private fun updateList(
        messageList: List<MessageDetails>
    ) {
        // The first emission creates the adapter and scrolls to the last item. Later emissions
        // only swap the data and redraw.
        if (rvAttachmentList.adapter == null) {
            rvAttachmentList.adapter = AttachmentAdapter(
                requireContext(),
                ImageLoader(requireContext()),
                messageList
            ).also {
                it.setOnItemClickListener(ItemClickListener(this))
            }
            rvAttachmentList.scrollToPosition(messageList.size - 1)
        } else (rvAttachmentList.adapter as AttachmentAdapter).run {
            messages = messageList
            notifyDataSetChanged()
        }
    }

    class ItemClickListener(private val fragment: AttachmentListFragment) : OnItemClickListener {
        override fun onItemClick(view: View, position: Int) {
            // Records the tapped grid index in the shared view model. This fragment does not
            // change the screen itself.
            fragment.viewModel.setPosition(position)
        }
    }

}
