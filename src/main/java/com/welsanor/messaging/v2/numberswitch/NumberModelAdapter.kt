/*
 * Binds a fixed list of NumberItem entries to RecyclerView rows, each showing its translated type
 * label and number. Tapping a row passes that row's type and number to the NumberSwitchListener
 * given to setOnItemClickListener.
 */
package com.welsanor.messaging.v2.numberswitch

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R
import org.jetbrains.anko.sdk27.coroutines.onClick
import unnamed.NumberItem
import unnamed.NumberLabels
import unnamed.NumberSwitchListener
import unnamed.NumberViewHolder

class NumberModelAdapter(
    private val context: Context,
    private val numberList: List<NumberItem>
) : RecyclerView.Adapter<NumberViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Must be set through setOnItemClickListener before any row is tapped, because reading it
     * unset throws UninitializedPropertyAccessException.
     */
    private lateinit var onItemClickListener: NumberSwitchListener

    fun setOnItemClickListener(listener: NumberSwitchListener) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NumberViewHolder {
        val view = inflater.inflate(R.layout.list_view_number_adapter, parent, false)
        return NumberViewHolder(view)
    }

    override fun getItemCount(): Int {
        return numberList.size
    }

    override fun onBindViewHolder(holder: NumberViewHolder, position: Int) {
        val number = numberList[position]
        // Only rows whose type is exactly "IM" get the IM text style.
        if (number.type == "IM") {
            TextViewCompat.setTextAppearance(holder.textView, R.style.NumberSwitchBottomSheetIMNumber)
        }
        holder.textView.text = context.getString(
            R.string.phone_number_holder_contact_list,
            NumberLabels.translate(number.type), number.number)
        // The handler reads the item at the position captured when this row was bound.
        holder.layout.onClick {
            onItemClickListener.onNumberSelected(numberList[position].type, numberList[position].number)
        }
    }
}
