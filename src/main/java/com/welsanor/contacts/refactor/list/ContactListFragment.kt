/*
 * Shows the contact list screen: it inflates a binding, gets a view model from the injected
 * factory, and shows either a contact list or a native cursor through one adapter created on first
 * data, switching to a placeholder on empty or error signals. Swipe to refresh clears and
 * refetches contacts and groups, while loadingState drives the spinner. Click events from the view
 * model open a contact screen or the system contact, and a no-contacts event adds a permission
 * child fragment. Presence updates feed the adapter and, under the online filter, refilter
 * contacts. Between onResume and onPause, favourite sync state drives a snackbar with a progress
 * bar.
 */
package com.welsanor.contacts.refactor.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.contacts.R
import com.welsanor.contacts.refactor.FavoriteContactSyncState
import com.welsanor.contacts.refactor.view.ContactViewActivity
import com.welsanor.frsiplibrary.presence.PresenceHelper
import com.google.android.material.snackbar.Snackbar
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import unnamed.AppUtils
import dagger.android.support.DaggerFragment
import javax.inject.Inject
import unnamed.PresenceContactListAdapter
import unnamed.ContactsQueryHelper
import androidx.core.content.ContextCompat
import unnamed.EventObserver
import com.welsanor.contacts.databinding.FragmentContactListBinding
import unnamed.Logger2
import unnamed.PermissionRequester
import unnamed.PermissionsFragment

class ContactListFragment : DaggerFragment() {

    /**
     * Filled in by Dagger through DaggerFragment before onCreateView, which needs it at once to
     * build the view model.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    private lateinit var viewModel: ContactListViewModel
    /**
     * Null means no adapter is attached yet; the first contacts or cursor emission creates it, and
     * later emissions only swap its data.
     */
    private var adapter: PresenceContactListAdapter? = null
    private lateinit var recyclerView: FastScrollRecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var placeHolder: LinearLayout
    private lateinit var placeHolderImage: ImageView
    private lateinit var placeHolderText: TextView
    /**
     * Its parentLayout anchors the favourite snackbars, and the onResume callbacks reach it
     * through !!, so it must be set by then.
     */
    private var binding: FragmentContactListBinding? = null
    /**
     * Kept between calls so a later call with loading false can dismiss the snackbar shown when
     * loading began.
     */
    private var snackbar: Snackbar? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding =
            FragmentContactListBinding.inflate(inflater, container, false)
        val view: View = binding!!.root
        // Scoped to this fragment, so the same view model and its data outlive view recreation.
        viewModel = ViewModelProvider(this, viewModelFactory)[ContactListViewModel::class.java]

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        // Empties the list and refetches before reloading groups; the spinner then follows
        // loadingState.
        swipeRefreshLayout.setOnRefreshListener {
            viewModel.showEmptyAndFetch()
            viewModel.reloadGroups()
        }
        swipeRefreshLayout.setColorSchemeColors(
            ContextCompat.getColor(requireActivity(), R.color.colorPrimary),
            ContextCompat.getColor(requireActivity(), R.color.colorPrimary),
            ContextCompat.getColor(requireActivity(), R.color.colorPrimary)
        )
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // A recreated view has a new RecyclerView, so clearing the adapter makes the next emission
        // build one and attach it there.
        adapter = null

        placeHolder = view.findViewById(R.id.emptyPlaceHolder)
        placeHolderText = view.findViewById(R.id.placeHolderText)
        placeHolderImage = view.findViewById(R.id.placeHolderImage)

        viewModel.contacts.observe(viewLifecycleOwner) {
            recyclerView.visibility = View.VISIBLE
            placeHolder.visibility = View.GONE

            if (adapter == null) {
                adapter = PresenceContactListAdapter(
                    requireActivity(),
                    it,
                    viewModel = viewModel
                )
                recyclerView.adapter = adapter
                // Called only when the adapter is created, so a view registers one presence
                // observer per adapter.
                observePresence()
            } else {
                adapter?.contacts = it
                adapter?.notifyDataSetChanged()
            }
            Logger2.log("********************Contacts shown in UI********************")
        }
        // Same show-or-update logic as contacts, but the adapter reads rows from a cursor instead
        // of a list.
        viewModel.nativeCursor.observe(viewLifecycleOwner) {
            recyclerView.visibility = View.VISIBLE
            placeHolder.visibility = View.GONE

            if (adapter == null) {
                adapter = PresenceContactListAdapter(
                    requireActivity(),
                    cursor = it,
                    viewModel = viewModel
                )
                recyclerView.adapter = adapter
                observePresence()
            } else {
                adapter?.cursor = it
                adapter?.notifyDataSetChanged()
            }
        }
        viewModel.emptyLiveData.observe(viewLifecycleOwner, EventObserver {
            recyclerView.visibility = View.GONE
            placeHolder.visibility = View.VISIBLE

            // The placeholder text follows the active filter: FAVORITE and ONLINE get their own
            // messages and every other filter gets the general one.
            when (viewModel.filter) {
                ContactListViewModel.Filter.FAVORITE -> {
                    placeHolderText.text =
                        requireActivity().getString(R.string.no_favorite_contact)
                }
                ContactListViewModel.Filter.ONLINE -> {
                    placeHolderText.text = requireActivity().getString(R.string.no_online_contact)
                }
                else -> placeHolderText.text =
                    requireActivity().getString(R.string.no_contacts_available)
            }
        })

        viewModel.loadingState.observe(viewLifecycleOwner) {
            swipeRefreshLayout.isRefreshing = it
        }
        viewModel.errorState.observe(viewLifecycleOwner) {
            // Reads the current value instead of the emitted one; only true hides the list, and
            // false leaves visibility unchanged.
            if (viewModel.errorState.value == true) {
                recyclerView.visibility = View.GONE
                placeHolder.visibility = View.VISIBLE
            }
        }
        viewModel.errorMessage.observe(viewLifecycleOwner) {
        }
        viewModel.contactClickLiveData.observe(viewLifecycleOwner) {
            val contact = it.getContentIfNotHandled()
            if (contact != null)
                ContactViewActivity.start(
                    requireActivity(),
                    contact
                )
        }
        viewModel.contactClickLiveData.observe(viewLifecycleOwner, EventObserver {
            ContactViewActivity.start(
                requireActivity(),
                it
            )
        })
        // Same screen as a normal click, but with the extra true flag for the chooser case.
        viewModel.chooserContactLiveData.observe(viewLifecycleOwner, EventObserver {
            ContactViewActivity.start(
                requireActivity(),
                it,
                true
            )
        })
        viewModel.cursorClickLiveData.observe(viewLifecycleOwner, EventObserver {
            ContactsQueryHelper
                .openContact(
                    requireActivity(),
                    it
                )
        })
        // Adds a headless permission fragment and asks it for a permission with request code 5; it
        // is removed whether the user grants or denies.
        viewModel.noContactsLiveData.observe(viewLifecycleOwner, EventObserver {
            val fragment =
                PermissionsFragment.newInstance()
            childFragmentManager.beginTransaction()
                .add(
                    fragment,
                    PermissionsFragment.fragmentTag
                ).commit()
            fragment.requestPermission(
                5,
                object : PermissionRequester.Callback {
                    override fun onPermissionGranted() {
                        childFragmentManager.beginTransaction()
                            .remove(fragment).commit()
                    }

                    override fun onPermissionDenied() {
                        childFragmentManager.beginTransaction()
                            .remove(fragment).commit()
                    }
                })
        })
        // Separate from observePresence: while the ONLINE filter is active, each presence change
        // makes the view model refilter which contacts are online.
        if (AppUtils.isLoginVersionAtLeast53(context)) {
            val presenceMap = PresenceHelper.getInstance(requireContext()).presenceData
            presenceMap.observe(viewLifecycleOwner) {
                if (viewModel.filter == ContactListViewModel.Filter.ONLINE) {
                    Logger2.log("presence Map updated : ")
                    viewModel.filterOnlineContacts()
                }
            }
        }
    }

    /**
     * Pushes every presence map to the adapter so rows can show status; the version check skips
     * this for older logins.
     */
    private fun observePresence() {
        if (AppUtils.isLoginVersionAtLeast53(context)) {
            Logger2.log("Update Presence")
            val presenceMap = PresenceHelper.getInstance(requireContext()).presenceData
            presenceMap.observe(viewLifecycleOwner) {
                Logger2.log("presence Map updated : ")
                adapter?.setPresenceMap(it)
            }
        }
    }

    /**
     * Observers use the fragment, not the view, as owner and are removed in onPause, so each
     * resume registers exactly one of each.
     */
    override fun onResume() {
        super.onResume()
        viewModel.refresh()
        FavoriteContactSyncState.updating.observe(this) {
            showFavoriteProgress(
                it, FavoriteContactSyncState.lastFavorite,
                binding!!.parentLayout
            )
        }

        FavoriteContactSyncState.messageEvent.observe(this, EventObserver {
            Snackbar.make(binding!!.parentLayout, it, Snackbar.LENGTH_LONG).show()
        })
    }

    /**
     * The message depends on the last favourite action: true gives adding, false gives removing,
     * null gives the generic text.
     */
    private fun showFavoriteProgress(loading: Boolean, lastFavorite: Boolean?, view: View) {
        var messageId = R.string.favorite_in_progress_message
        if (lastFavorite != null) {
            messageId = when (lastFavorite) {
                true -> R.string.adding_favorite_in_progress_message
                false -> R.string.removing_favorite_in_progress_message
            }
        }

        if (loading) {
            // A new snackbar is made only when loading starts; with loading false the earlier one
            // is reused so it can be dismissed.
            snackbar = Snackbar.make(view, messageId, Snackbar.LENGTH_INDEFINITE)

        }
        // Each call adds a progress bar beside the snackbar text. If no snackbar exists yet and
        // loading is false, nothing runs, so the favourite sync is not reset.
        snackbar?.apply {
            val contentLay = this.view.findViewById<View>(com.google.android.material.R.id.snackbar_text)
                .parent as ViewGroup
            val progressBar = ProgressBar(context)

            contentLay.addView(progressBar)
            if (loading) {
                this.show()
            } else {
                // Clears the sync state in the view model before hiding the snackbar.
                viewModel.resetFavoriteSync()
                this.dismiss()
            }
        }
    }

    /**
     * Pairs with onResume so the shared sync LiveData does not call back into a paused fragment or
     * stack duplicate observers.
     */
    override fun onPause() {
        super.onPause()
        FavoriteContactSyncState.updating.removeObservers(this)
        FavoriteContactSyncState.messageEvent.removeObservers(this)
    }
}
