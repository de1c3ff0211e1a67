package com.welsanor.messaging.v2.numberswitch

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.jetbrains.anko.sdk27.coroutines.onClick
import unnamed.ImUser
import unnamed.NumberItem
import unnamed.NumberSwitchListener

class NumberSwitchBottomSheetDialog : BottomSheetDialogFragment, NumberSwitchListener {
    lateinit var imUser: ImUser
    /**
     * -1 means no position was given; it is returned unchanged under POSITION_KEY.
     */
    var position: Int = -1

    /**
     * The framework recreates fragments with this constructor, which leaves imUser unset;
     * onCreate then takes the numbers and position back from the arguments.
     */
    constructor() : super()

    constructor(imUser: ImUser, position: Int = -1) : this() {
        this.imUser = imUser
        this.position = position
        arguments = Bundle().apply {
            putStringArrayList("numberTypes", ArrayList(imUser.numbers.keys))
            putStringArrayList("numbers", ArrayList(imUser.numbers.values))
            putInt(POSITION_KEY, position)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!::imUser.isInitialized) {
            val args = requireArguments()
            imUser = ImUser(args.getStringArrayList("numberTypes")!!.zip(args.getStringArrayList("numbers")!!).toMap())
            position = args.getInt(POSITION_KEY)
        }
    }

    companion object {
        /**
         * What we're returning as the result using FragmentResultListener
         */
        const val RESULT_KEY = "com.welsanor.messaging.v2.NumberSwitchBottomSheetDialog.RESULT"

        /**
         * Which key we'll be using to store the selected type of number into the
         * result bundle
         */
        const val STORE_SELECTED_EXTENSION_TYPE_KEY = "com.welsanor.messaging.v2.NumberSwitchBottomSheetDialog.SELECTED_EXTENSION_TYPE_KEY"

        /**
         * Which key we'll be using to store the selected number (number) into the result bundle
         */
        const val STORE_SELECTED_EXTENSION_KEY = "com.welsanor.messaging.v2.NumberSwitchBottomSheetDialog.SELECTED_EXTENSION_KEY"

        /**
         * Which key we'll be using to store the position into the result bundle
         */
        const val POSITION_KEY = "com.welsanor.messaging.v2.NumberSwitchBottomSheetDialog.POSITION_KEY"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.bottom_sheet_number_choice_layout, container, false)
        val rvNumbers = view.findViewById<RecyclerView>(R.id.rvNumbers)

        val numbersList = ArrayList<NumberItem>()
        // One row per number type, in the map's key order; a missing value shows as an empty
        // number.
        for (type in imUser.numbers.keys) {
            numbersList.add(NumberItem(type, imUser.numbers.get(type) ?: ""))
        }

        rvNumbers.layoutManager = LinearLayoutManager(requireContext())
        val adapter = NumberModelAdapter(requireContext(), numbersList)
        // The adapter's listener is lateinit, so it is set here before any row can be clicked.
        adapter.setOnItemClickListener(this)
        rvNumbers.adapter = adapter

        val cancel = view.findViewById<View>(R.id.flCancel)
        cancel.onClick {
            dismiss()
        }
        return view
    }

    override fun onNumberSelected(title: String, number: String) {
        // saving the value in a bundle
        val bundle = Bundle().apply {
            // The adapter passes the number type as title.
            this.putString(STORE_SELECTED_EXTENSION_TYPE_KEY, title)
            this.putString(STORE_SELECTED_EXTENSION_KEY, number)
            this.putInt(POSITION_KEY, position)
        }

        // giving back the result
        setFragmentResult(RESULT_KEY, bundle)
        // The result is set before dismissing, so the listener registered for RESULT_KEY receives
        // the bundle.
        dismiss()
    }
}
