/*
 * Binds each corporate contact to a row showing its display name and its first callable number.
 * The row's number view is hidden when the contact has none. Positions index straight into the
 * list as given. A tap on the contactRow view passes the holder's current position to the
 * AdapterListener, which must look the contact up itself.
 */
package com.welsanor.contacts.picker.corporate

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import unnamed.AdapterHelper
import welsanor.com.root.R

/**
 * The rows of a contact picker page: the name and the first number of each contact. A tap reports
 * the row's position to the listener.
 */
class CorporateContactAdapter(
    private val context: Context,
    private val contacts: List<CorporateContact>,
    private val listener: AdapterHelper.AdapterListener
) : RecyclerView.Adapter<CorporateContactAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameView: TextView = view.findViewById(R.id.nameView)
        val numberView: TextView = view.findViewById(R.id.numberView)

        init {
            view.findViewById<View>(R.id.contactRow).setOnClickListener {
                // adapterPosition is NO_POSITION while the row is being removed or is not yet
                // bound, so a tap then is dropped rather than reported as -1.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.listview_contacts_adapter, parent, false))

    override fun getItemCount(): Int = contacts.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val contact = contacts[position]
        holder.nameView.text = contact.getDisplayName(context)
        // getNumbers keeps the order phone, mobile, other, SMS; a contact with only a mobile
        // number shows that number, and one with none shows "".
        val number = contact.getNumbers().keys.firstOrNull() ?: ""
        holder.numberView.text = number
        holder.numberView.visibility = if (number.isEmpty()) View.GONE else View.VISIBLE
    }
}
