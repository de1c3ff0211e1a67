/*
 * Binds each entry of the view model's IM user list to a contact row. The list is read live from
 * the view model at bind time, and the adapter keeps no copy of its own. Rows flagged as add-new
 * show a single "add as recipient" line. Other rows show a name, a labelled number, an avatar, an
 * optional info button and a selection marker. Row taps go by adapter position to one registered
 * listener, and the info button opens a number-switch bottom sheet for that contact.
 */
package com.welsanor.messaging.v2.create.conversation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.numberswitch.NumberSwitchBottomSheetDialog
import unnamed.AvatarLoader
import unnamed.ContactViewHolder
import androidx.core.content.ContextCompat
import unnamed.DeviceFeatures
import unnamed.NumberLabels
import unnamed.ImageLoader2
import unnamed.ViewUtils
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * Adapter listing the contacts that can be added to a new conversation and marking the selected ones.
 */
class IMContactAdapter(private val context: Context, private val mViewModel: CreateConversationViewModel) :
    RecyclerView.Adapter<ContactViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Must be set through setOnItemClickListener before any row is tapped, because both click
     * handlers use it directly and an unset lateinit throws on access.
     */
    private lateinit var onItemClickListener: OnItemClickListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val v = inflater.inflate(R.layout.listview_contacts_adapter, parent, false)
        return ContactViewHolder(v)
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        // Reads the view model's current list on every bind; if the list has no value yet, the
        // recycled row keeps whatever it showed before.
        val contactInfo = mViewModel.getImUsers().value?.get(position) ?: return

        // Add-new rows reuse the same layout, hiding the contact row and showing one text line
        // built from the typed number.
        if(contactInfo.isAddNew) {
            ViewUtils.hide(holder.contactRow)
            ViewUtils.show(holder.addNewView)
            holder.addNewView.text = context.getString(R.string.add_new_as_recipient, contactInfo.number)
            holder.addNewView.setOnClickListener { onAddNewClick(holder, it) }
        } else {
            ViewUtils.show(holder.contactRow)
            ViewUtils.hide(holder.addNewView)
            holder.nameView.text = contactInfo.label
            var numberTypeName: String
            // IM numbers and other numbers get different text colors, and the label text comes
            // from NumberLabels in both cases.
            if (contactInfo.type == "IM") {
                ImageLoader2.setTextColor(
                        holder.numberView,
                        ContextCompat.getColor(context, R.color.default_message_options_color)
                )
                numberTypeName = NumberLabels.translate(contactInfo.type.toString())
            } else {
                ImageLoader2.setTextColor(
                        holder.numberView,
                        ContextCompat.getColor(context, R.color.sms_message_item_color)
                )
                numberTypeName = NumberLabels.translate(contactInfo.type.toString())
            }
            holder.numberView.text = context.getString(R.string.phone_number_holder_contact_list, numberTypeName, contactInfo.number)
            // On restricted devices the label is dropped: the text just formatted is overwritten
            // with the bare number in gray.
            if (DeviceFeatures.isRestricted()) {
                holder.numberView.text = contactInfo.number
                ImageLoader2.setTextColor(
                        holder.numberView,
                        ContextCompat.getColor(context, android.R.color.darker_gray)
                )
            }
            // The info button shows only when the device supports multiple numbers and
            // extensionType is set to something other than 0 or 1. For example, extensionType 2
            // shows it, while null hides it.
            if (DeviceFeatures.supportsMultipleNumbers(context)) {
                if (contactInfo.extensionType == null ||
                        contactInfo.extensionType == 0 ||
                        contactInfo.extensionType == 1) {
                    holder.infoButton.visibility = View.GONE
                } else {
                    holder.infoButton.visibility = View.VISIBLE
                }
            } else {
                holder.infoButton.visibility = View.GONE
            }
            // On tap, looks the contact up again at the position captured at bind time and passes
            // both to the bottom sheet; the cast requires the adapter's context to be a
            // FragmentActivity.
            holder.infoButton.onClick {
                val contactInfo = mViewModel.getImUsers().value!![position]
                val dialog = NumberSwitchBottomSheetDialog(contactInfo, position)
                dialog.show((context as FragmentActivity).supportFragmentManager, "NumberChoiceBottomSheet")
            }

            AvatarLoader.loadDefaultAvatar(context, holder.avatarView, contactInfo.avatarUrl, false)

            // Starts hidden because rows are recycled. Selected contacts get a type-specific
            // checked icon, and unselected ones get an empty icon only while at least one contact
            // is selected. For example, with two contacts selected every other row shows
            // ic_unselected, while with none selected no row shows a marker.
            ViewUtils.hide(holder.selectedIcon)
            val selectedContacts = mViewModel.selectedImUsersLive.value

            if (selectedContacts != null) {
                if (mViewModel.isAlreadySelected(contactInfo)) {
                    if (contactInfo.type == "IM") {
                        holder.selectedIcon.setImageResource(R.drawable.ic_group_user_selected)
                    } else {
                        holder.selectedIcon.setImageResource(R.drawable.ic_sms_user_selected)
                    }
                    ViewUtils.show(holder.selectedIcon)
                } else if (selectedContacts.size > 0) {
                    holder.selectedIcon.setImageResource(R.drawable.ic_unselected)
                    ViewUtils.show(holder.selectedIcon)
                }
            }
            holder.contactRow.setOnClickListener { onContactClick(holder, it)}
        }
    }

    /**
     * Receives the tapped row's view and adapter position; add-new rows and contact rows report
     * the same way, so the receiver tells them apart from the list entry.
     */
    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    override fun getItemCount(): Int {
        return mViewModel.getImUsers().value?.size ?: 0
    }

    /**
     * Ids are plain positions, so a given contact's id changes whenever the list is filtered or
     * reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * holder.position is read at tap time, so it gives the row's current position rather than the
     * one it was bound at.
     */
    private fun onAddNewClick(holder: ContactViewHolder, view: View) {
        onItemClickListener.onItemClick(holder.itemView, holder.position)
    }

    private fun onContactClick(holder: ContactViewHolder, view: View) {
        onItemClickListener.onItemClick(holder.itemView, holder.position)
    }
}
