/*
 * Hosts the contact search list for creating a conversation. A text field feeds the search keyword
 * into a view model scoped to the activity, and the list shows that view model's IM users through
 * IMContactAdapter. Changes to the user list or the selection rebind the whole adapter, and a tab
 * change clears the search. Results from the number-switch bottom sheet update the chosen user's
 * extension in place.
 */
package com.welsanor.messaging.v2.create.conversation

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R
import androidx.fragment.app.setFragmentResultListener
import unnamed.ImUser
import unnamed.ViewModelFactoryHelper

class IMContactFragment: Fragment(), IMContactAdapter.OnItemClickListener {
    /**
     * The factory needs the activity's application, so this delegate must not be read before the
     * fragment is attached.
     */
    val mViewModel: CreateConversationViewModel by activityViewModels { ViewModelFactoryHelper.create(activity?.application!!) }
    lateinit var textInput: EditText
    lateinit var mListViewContacts: RecyclerView
    private lateinit var mAdapter: IMContactAdapter

    override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_new_local_chat_fragment_v2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // initViews has to run first, because the observers and the result listener below all use
        // mAdapter or textInput.
        initViews(view)
        observeViewModel()

        // The bottom sheet result carries the list position it was opened for, plus the chosen
        // extension and its type. The user at that position is changed in place, and the adapter
        // is then rebound explicitly.
        setFragmentResultListener("com.welsanor.messaging.v2.NumberSwitchBottomSheetDialog.RESULT") { _, bundle ->
            val position = bundle.getInt("com.welsanor.messaging.v2.NumberSwitchBottomSheetDialog.POSITION_KEY")
            val selectedExtension = bundle.getString("com.welsanor.messaging.v2.NumberSwitchBottomSheetDialog.SELECTED_EXTENSION_KEY")
            val selectedExtensionType = bundle.getString("com.welsanor.messaging.v2.NumberSwitchBottomSheetDialog.SELECTED_EXTENSION_TYPE_KEY")

            mViewModel.getImUsers().value?.get(position)?.setSelectedExtension(selectedExtensionType, selectedExtension)

            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The view model handles the tap first. For the add-new row the search is then reset, and
     * clearing the field also fires afterTextChanged, which sets the empty keyword a second time.
     */
    override fun onItemClick(view: View, position: Int) {
        mViewModel.onImUserItemClicked(position)
        mViewModel.getImUsers().value?.get(position)?.let { user ->
            if(user.isAddNew ) {
                mViewModel.setSearchKeyword("")
                textInput.text.clear()
            }
        }
    }

    fun initViews(view: View) {
        textInput = view.findViewById(R.id.searchText)
        mListViewContacts = view.findViewById(R.id.lvSearch)
        mAdapter = IMContactAdapter(requireActivity(), mViewModel)
        mListViewContacts.adapter = mAdapter
        mListViewContacts.layoutManager = LinearLayoutManager(requireContext())
        mAdapter.setOnItemClickListener(this)
        textInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Each edit, including clears made in code, pushes the full text to the view model as
            // the new keyword.
            override fun afterTextChanged(s: Editable) {
                mViewModel.setSearchKeyword(s.toString())
            }
        })
    }

    fun observeViewModel() {
        // Observers are tied to the view lifecycle, so they are dropped when the view is destroyed
        // and added again on the next onViewCreated.
        mViewModel.getImUsers().observe(viewLifecycleOwner, { onContactListChanged(it) })
        mViewModel.selectedImUsersLive.observe(viewLifecycleOwner, { onSelectedContactsChanged(it) })
        mViewModel.getTabSelection().observe(viewLifecycleOwner, { onTabTypeChanged(it) })
    }

    private fun onContactListChanged(users: ArrayList<ImUser>?) { mAdapter.notifyDataSetChanged() }
    private fun onSelectedContactsChanged(users: ArrayList<ImUser>?) { mAdapter.notifyDataSetChanged() }
    /**
     * Each tab switch starts with an empty search, and clearing the field sends the empty keyword
     * again through the text watcher.
     */
    private fun onTabTypeChanged(type: CreateConversationViewModel.TabType) {
        mViewModel.setSearchKeyword("")
        textInput.text.clear()
    }
}
