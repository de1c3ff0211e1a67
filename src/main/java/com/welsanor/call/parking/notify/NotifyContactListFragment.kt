/*
 * Shows contacts in a RecyclerView fed by NotifyContactListViewModel, which can deliver either a
 * contact list or a cursor. onCreateView gets the view model through viewModelFactory and wires
 * pull-to-refresh. onViewCreated then subscribes to the view model's LiveData and switches between
 * the list and an empty placeholder. onResume requests a refresh each time the fragment returns to
 * the foreground. When the view model reports no result, a permissions fragment is added without a
 * container to request a permission.
 */
package com.welsanor.call.parking.notify

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.call.R
import unnamed.NotifyContactListAdapter
import unnamed.ContactsQueryHelper
import unnamed.EventObserver
import androidx.core.content.ContextCompat
import unnamed.Logger2
import androidx.lifecycle.Observer
import unnamed.PermissionRequester
import unnamed.PermissionsFragment

class NotifyContactListFragment : Fragment() {

    /**
     * Must be assigned before onCreateView runs, because it is read there unchecked and an unset
     * lateinit throws.
     */
    lateinit var viewModelFactory: ViewModelProvider.Factory
    private lateinit var viewModel: NotifyContactListViewModel
    private lateinit var placeHolder: LinearLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Stays null until the first contacts or cursor emission, so the adapter is built from
     * whichever source arrives first.
     */
    private var adapter: NotifyContactListAdapter? = null

    override fun onResume() {
        super.onResume()
        viewModel.refresh()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // On the first view this sets null. The field belongs to the fragment instance, so an
        // existing adapter is reattached when the view is recreated.
        recyclerView.adapter = adapter
        
        placeHolder = view.findViewById(R.id.emptyPlaceHolder)

        viewModel.contactsLiveData.observe(viewLifecycleOwner) { contacts ->
            recyclerView.visibility = View.VISIBLE
            placeHolder.visibility = View.GONE
            // The first list emission builds the adapter with no cursor. Later emissions replace
            // the list in place and rebind every row.
            if (adapter == null) {
                adapter = NotifyContactListAdapter(requireContext(), contacts, null, viewModel)
                recyclerView.adapter = adapter
            } else {
                adapter?.setContacts(contacts)
                adapter?.notifyDataSetChanged()
            }

            Logger2.log("********************Contacts shown in UI********************")
        }

        viewModel.nativeCursorLiveData.observe(viewLifecycleOwner) { cursor ->
            recyclerView.visibility = View.VISIBLE
            placeHolder.visibility = View.GONE
            // This mirrors the list path: the first cursor builds the adapter with an empty list,
            // and later cursors are swapped in.
            if (adapter == null) {
                adapter = NotifyContactListAdapter(requireContext(), emptyList(), cursor, viewModel)
                recyclerView.adapter = adapter
            } else {
                adapter?.setCursor(cursor)
                adapter?.notifyDataSetChanged()
            }
        }

        // Any emission shows the placeholder; the emitted value is not read.
        viewModel.emptyLiveData.observe(viewLifecycleOwner) {
            recyclerView.visibility = View.GONE
            placeHolder.visibility = View.VISIBLE
        }

        viewModel.loadingLiveData.observe(viewLifecycleOwner) {
            swipeRefreshLayout.isRefreshing = it
        }

        viewModel.refreshLiveData.observe(viewLifecycleOwner) {
            // Only true hides the list. False changes nothing here, and the list shows again when
            // new data arrives.
            if (it) {
                recyclerView.visibility = View.GONE
                placeHolder.visibility = View.VISIBLE
            }
        }

        viewModel.nativeCursorSelectedEvent.observe(viewLifecycleOwner, EventObserver {
            ContactsQueryHelper.openContact(requireActivity(), it)
        })

        viewModel.noResultEvent.observe(
            viewLifecycleOwner,
            Observer {
                val fragment = PermissionsFragment.newInstance()
                // commitNow adds the fragment synchronously, so it is attached before
                // requestPermission is called on it. It is removed again whether the permission is
                // granted or denied.
                childFragmentManager.beginTransaction()
                    .add(fragment, PermissionsFragment.fragmentTag).commitNow()

                fragment.requestPermission(5, object :
                    PermissionRequester.Callback {
                    override fun onPermissionGranted() {
                        childFragmentManager.beginTransaction().remove(fragment).commit()
                    }

                    override fun onPermissionDenied() {
                        childFragmentManager.beginTransaction().remove(fragment).commit()
                    }
                })
            }
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_contact_list, container, false)
        // The view model is scoped to this fragment, so the same instance survives configuration
        // changes. It is set here because onViewCreated and onResume, which run later, read it.
        viewModel = ViewModelProvider(this, viewModelFactory).get(NotifyContactListViewModel::class.java)

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        // Pull-to-refresh calls forceRefresh, not the refresh used by onResume.
        swipeRefreshLayout.setOnRefreshListener { viewModel.forceRefresh() }

        // this is the loading progress
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(requireActivity(), R.color.colorPrimary),
                ContextCompat.getColor(requireActivity(), R.color.colorPrimary),
                ContextCompat.getColor(requireActivity(), R.color.colorPrimary)
        )

        return view
    }
}
