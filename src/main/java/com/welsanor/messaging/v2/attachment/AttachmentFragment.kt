/*
 * Shows the messages with attachments as swipeable pages, with one AttachmentPreviewFragment per
 * message, reading everything from the activity's shared AttachmentViewModel. The first emission
 * of messagesWithAttachment builds the adapter and page listener and jumps to the stored position.
 * Later emissions swap the list into the existing adapter. Every page selection is reported back
 * through updateTitles, so the activity's title follows the visible page.
 */
package com.welsanor.messaging.v2.attachment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.MessageDetails

class AttachmentFragment : Fragment(R.layout.fragment_attachment) {

    private val viewModel: AttachmentViewModel by activityViewModels()
    private lateinit var viewPager: ViewPager

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        bindViews(view)
        observeAttachments()
        super.onViewCreated(view, savedInstanceState)
    }

    private fun bindViews(view: View) {
        viewPager = view.findViewById(R.id.view_pager)
    }

    private fun observeAttachments() {
        viewModel.messagesWithAttachment.observe(viewLifecycleOwner) { messages ->
            if (viewPager.adapter == null) {
                viewPager.adapter = AttachmentPagerAdapter(childFragmentManager, messages)
                viewPager.setOnPageChangeListener(PageChangeListener(this))
                // -1 stands for no stored position, and ViewPager clamps it to the first page.
                viewPager.currentItem = viewModel.positionLiveData.value ?: -1
            } else (viewPager.adapter as AttachmentPagerAdapter).run {
                setMessages(messages)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * The class is inner so getItem can read the fragment's viewModel. With this behaviour, only
     * the current page is resumed.
     */
    inner class AttachmentPagerAdapter(
        fragmentManager: FragmentManager,
        messageWithAttachment: List<MessageDetails>
    ) : FragmentStatePagerAdapter(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private var messages: List<MessageDetails> = messageWithAttachment

        override fun getCount() = messages.size

        override fun getItem(position: Int): Fragment {
            return AttachmentPreviewFragment.newInstance(
                messages[position],
                viewModel.fileProviderPackage
            )
        }

        fun setMessages(messages: List<MessageDetails>) {
            this.messages = messages
        }

        /**
         * POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so no
         * page keeps showing a message from the list replaced by setMessages.
         */
        override fun getItemPosition(`object`: Any): Int = PagerAdapter.POSITION_NONE

    }

    class PageChangeListener(private val fragment: AttachmentFragment) :
        ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {

        }

        /**
         * Keeps the title and subtitle in step with the page the user lands on.
         */
        override fun onPageSelected(position: Int) {
            fragment.viewModel.updateTitles(position)
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }
    }


}
