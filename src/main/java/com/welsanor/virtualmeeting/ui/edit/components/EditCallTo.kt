/*
 * A horizontal Android layout holding two linked spinners lets the user pick a call type, then a
 * call target of that type, from the map passed to setCallTos. Three chained CachedValue holders
 * derive, in turn, the selected type from the type spinner position, that type's target list from
 * the map, and the chosen target from the value spinner position; each holder's onLoaded refreshes
 * the next one and notifies its adapter. Both adapters read those cached values rather than the
 * map itself. A target given to setInitialCallTo before any map exists is held and applied when
 * the map arrives. The listener hears only user-made selections.
 */
package com.welsanor.virtualmeeting.ui.edit.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.Util
import com.welsanor.virtualmeeting.data.model.CallType
import com.welsanor.virtualmeeting.ui.components.UserSelectedSpinner
import unnamed.CachedValue
import unnamed.CallTarget
import unnamed.Logger2
import androidx.collection.ArrayMap

class EditCallTo(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    /**
     * Priority types come first, then the remaining map keys; the type adapter and typeState both
     * index into this list, so spinner positions equal list indexes.
     */
    private val availableTypes = ArrayList<CallType>()
    private var callToMap: ArrayMap<CallType, List<CallTarget>>? = null
    /**
     * Holds a target only while callToMap is null; setMCallToMap consumes it.
     */
    private var pendingCallTo: CallTarget? = null

    private val typeAdapter = CallTypeAdapter()
    private val valueAdapter = CallToValueAdapter()
    private lateinit var typeSpinner: UserSelectedSpinner
    private lateinit var valueSpinner: UserSelectedSpinner

    /**
     * getOrNull turns an out-of-range position, such as -1 for no selection, into a null type.
     */
    private val typeState: CachedValue<CallType> = CachedValue(
        loader = { availableTypes.getOrNull(typeSpinner.selectedItemPosition) },
        onLoaded = {
            valueState.refresh()
            typeAdapter.notifyDataSetChanged()
        }
    )
    /**
     * Null when there is no type, no map, or no entry for the type, which makes the value
     * adapter's count 0.
     */
    private val valueState: CachedValue<List<CallTarget>> = CachedValue(
        loader = { typeState.get()?.let { callToMap?.get(it) } },
        onLoaded = {
            currentCallToState.refresh()
            valueAdapter.notifyDataSetChanged()
        }
    )
    /**
     * Last link of the chain, so its onLoaded has nothing further to refresh.
     */
    private val currentCallToState: CachedValue<CallTarget> = CachedValue(
        loader = {
            val position = valueSpinner.selectedItemPosition
            valueState.get()?.getOrNull(position)
        },
        onLoaded = {
        }
    )

    var onCallToSetListener: OnCallToSetListener? = null
    val currentCallTo: CallTarget?
        get() = currentCallToState.current()

    private val itemSelectedListener = object : UserSelectedSpinner.OnUserSelectedListener {
        override fun onItemSelectedByUser(
            parent: AdapterView<*>?,
            view: View?,
            isUserSelect: Boolean,
            position: Int,
            id: Long
        ) {
            super.onItemSelectedByUser(parent, view, isUserSelect, position, id)

            when (parent) {
                // Refreshing typeState cascades through its onLoaded to valueState and
                // currentCallToState, so the value list follows the new type.
                typeSpinner -> {
                    typeState.refresh()
                    // For MY_EXTENSION the value spinner is hidden, but currentCallTo is still
                    // taken from whatever position that spinner holds.
                    valueSpinner.visibility =
                        if (typeState.get() == CallType.MY_EXTENSION) View.GONE else View.VISIBLE
                    valueAdapter.notifyDataSetChanged()
                }
                valueSpinner -> {
                    currentCallToState.refresh()
                }
            }

            // When isUserSelect is false, the states above are still refreshed but no callback is
            // sent.
            if (isUserSelect) {
                onCallToSetListener?.onCallToSet(currentCallTo)
            } else {
                Logger2.debug("mOnItemSelectedListener from view: ${view?.javaClass?.simpleName} adapter:${parent?.adapter} ignored due to not byUser")
            }
        }
    }

    init {
        // The layout must be inflated before findViewById can find the two spinners; the listeners
        // are attached only after both adapters are set.
        View.inflate(getContext(), R.layout.view_spinnercell_callto, this)
        typeSpinner = findViewById(R.id.spinType)
        valueSpinner = findViewById(R.id.spinValue)

        typeSpinner.adapter = typeAdapter
        valueSpinner.adapter = valueAdapter
        orientation = HORIZONTAL

        typeSpinner.onItemSelectedListener = itemSelectedListener
        valueSpinner.onItemSelectedListener = itemSelectedListener
    }

    // always inflates a fresh item view, the recycled view is not reused
    fun createDropdownItem(convertView: View?): TextView {
        return View.inflate(getContext(), R.layout.virtualmeeting_spinner_dropdown_item, null) as TextView
    }

    @Synchronized
    fun setCallTos(mCallToMap: ArrayMap<CallType, List<CallTarget>>?) {
        // Runs under this view's monitor, so two map updates cannot interleave their list
        // rebuilding.
        setMCallToMap(mCallToMap)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // LinearLayout does not pass its enabled state to children, so each spinner is set
        // explicitly.
        typeSpinner.isEnabled = enabled
        valueSpinner.isEnabled = enabled
    }

    fun setInitialCallTo(callTo: CallTarget) {
        if (callToMap == null) {
            pendingCallTo = callTo
            return
        }

        with(Util) {
            val typeIndex =
                availableTypes.indexOf(callTo.callType).takeIfMatches { it != -1 } ?: run {
                    Logger2.error(
                        "unable to find typeIndex for callTo type: ${callTo.callType} in ${availableTypes.joinToString { it.name }}"
                    )
                    return@setInitialCallTo
                }
            val valueIndex =
                callToMap?.getValue(callTo.callType)?.indexOf(callTo)
                    .takeIfMatches { it != -1 } ?: run {
                    Logger2.error(
                        "unable to find valueIndex for callTo type: $callTo in ${
                            callToMap?.get(
                                callTo.callType
                            )?.joinToString { it.key }
                        }"
                    )
                    return@setInitialCallTo
                }
            // Order matters: the type is selected and typeState refreshed so valueState holds the
            // new type's list before the value position is applied; reversing this would index
            // into the previous type's list.
            typeSpinner.setSelection(typeIndex, false)
            typeState.refresh()
            valueSpinner.setSelection(valueIndex, false)
        }
    }

    private fun setMCallToMap(mCallToMap: ArrayMap<CallType, List<CallTarget>>?) {
        // Example: keys VIDEO_CONFERENCE, SFBGatewayVMR and MY_EXTENSION give availableTypes
        // MY_EXTENSION, VIDEO_CONFERENCE, SFBGatewayVMR.
        callToMap = mCallToMap
        availableTypes.clear()

        // A null or empty map leaves availableTypes empty, so both spinners show nothing.
        if (mCallToMap?.isNotEmpty() == true) {
            val allKeys = mCallToMap.keys
            PRIORITY_TYPES.forEach { callType ->
                if (allKeys.contains(callType)) {
                    availableTypes.add(callType)
                }
            }
            // add remaining.
            allKeys.forEach { callType ->
                if (!availableTypes.contains(callType)) {
                    availableTypes.add(callType)
                }
            }
        }

        // apply pending call to
        val callTo = pendingCallTo
            ?.let { pendingCallTo ->
                if (pendingCallTo.value != null) {
                    // A pending target that has a value is applied as is; one without a value is
                    // resolved to the entry in the new map with the same key and type, or to null
                    // if none matches.
                    pendingCallTo
                } else {
                    mCallToMap?.get(pendingCallTo.callType)?.firstOrNull { existingCallTo ->
                        existingCallTo.key == pendingCallTo.key && existingCallTo.callType == pendingCallTo.callType
                    }
                }
            }

        // apply initial selection
        if (callTo == null) {
            // Adapters are notified before setSelection so each spinner sees the new item count;
            // position 0 is selected only when items exist.
            typeAdapter.notifyDataSetChanged()
            if (typeAdapter.count > 0) {
                typeSpinner.setSelection(0, false)
            }
            valueAdapter.notifyDataSetChanged()
            if (valueAdapter.count > 0) {
                valueSpinner.setSelection(0, false)
            }
        } else {
            typeAdapter.notifyDataSetChanged()
            valueAdapter.notifyDataSetChanged()
            // The pending target is cleared before it is applied, so later map updates do not
            // reapply it. While no map is set, setInitialCallTo keeps it pending again.
            pendingCallTo = null
            setInitialCallTo(callTo)
        }
    }

    /**
     * Items come from valueState, so this adapter shows the target list of the currently selected
     * type.
     */
    private inner class CallToValueAdapter : BaseAdapter() {
        override fun getItem(position: Int): CallTarget {
            // Asking for a position outside the current list throws instead of returning null.
            return (valueState.get()?.getOrNull(position)
                ?: throw IndexOutOfBoundsException("unable to getItem at:$position, totalSize:${valueState.get()?.size}"))
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return valueState.get()?.size ?: 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Each row is a freshly inflated TextView showing the target's value.
            val view = createDropdownItem(convertView)
            view.text = getItem(position).value
            return view
        }
    }


    /**
     * Items come from availableTypes in priority order, shown by their display names.
     */
    private inner class CallTypeAdapter : BaseAdapter() {
        override fun getItem(position: Int): CallType {
            return availableTypes.getOrNull(position)
                ?: throw IndexOutOfBoundsException("unable to getItem at:$position, totalSize:${availableTypes.size}")
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return availableTypes.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = createDropdownItem(convertView)
            view.text = getItem(position).getTypeDisplayName(context)
            return view
        }
    }

    interface OnCallToSetListener {
        fun onCallToSet(callTo: CallTarget?)
    }

    companion object {
        /**
         * The order of this list fixes the order of these types at the top of the type spinner;
         * when a new map arrives without a pending target, the first of them present is selected.
         */
        private val PRIORITY_TYPES = listOf(
            CallType.MY_EXTENSION,
            CallType.AUDIO_CONFERENCE,
            CallType.VIDEO_CONFERENCE,
            CallType.SFBGatewayVMR
        )
    }
}
