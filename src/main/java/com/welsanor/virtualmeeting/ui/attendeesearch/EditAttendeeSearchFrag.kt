/*
 * Shows a searchable, vertically scrolled list of contacts and returns the one the user taps to
 * the calling activity. onCreateView asks MeetingDependencies for contact providers and for a
 * search presenter built around this view. mPresenter is assigned only through setPresenter, and
 * it must be set by the time onViewCreated wires the list and toolbar and calls subscribe. Results
 * arrive through showContacts, and each change of the search text goes to the presenter's search.
 * A tap on a row ends the activity with the chosen contact as its result.
 */
package com.welsanor.virtualmeeting.ui.attendeesearch

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.base.BaseFragment
import com.welsanor.virtualmeeting.data.contacts.BaseContact
import unnamed.ContactListAdapter
import unnamed.ContactSearchPresenter
import unnamed.ContactSearchView
import unnamed.ContactSelectListener
import unnamed.Logger2
import unnamed.MeetingDependencies

/**
 * A fragment that provides the user with a searchable list of frsip contacts to pick from.
 */

class EditAttendeeSearchFrag : BaseFragment(), ContactSearchView {

    /**
     * Being lateinit, any use before setPresenter runs throws, whether from subscribe in
     * onViewCreated or from a search query.
     */
    private lateinit var mPresenter: ContactSearchPresenter
    /**
     * Built on first access in onViewCreated, so each fragment instance has one adapter and one
     * selection callback.
     */
    private val mAdapter: ContactListAdapter by lazy {
        ContactListAdapter(object : ContactSelectListener {
            override fun onContactSelected(contact: BaseContact) {
                finishWithContact(contact)
            }
        })
    }
    private lateinit var mToolbar: Toolbar
    private lateinit var mRecyclerView: RecyclerView

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow acts as back; the item still goes to super, so the method
            // returns whatever the base class reports.
            android.R.id.home -> {
                (activity as? ComponentActivity)?.onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        mRecyclerView = view.findViewById(R.id.recyclerView)

        mRecyclerView.layoutManager = LinearLayoutManager(mRecyclerView.context, LinearLayoutManager.VERTICAL, false)

        mRecyclerView.adapter = mAdapter

        mRecyclerView.addItemDecoration(
            DividerItemDecoration(requireAppContext(), LinearLayoutManager.VERTICAL)
        )

        mToolbar = view.findViewById(R.id.toolbar)
        setupToolbar(mToolbar)

        supportActionBar?.title = getString(R.string.vm_select_a_contact)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Runs after the adapter is attached, so contacts delivered through showContacts have a
        // list to land in.
        mPresenter.subscribe()
    }

    override fun showContacts(contacts: MutableList<BaseContact>) {
        mAdapter.updateContacts(contacts)
    }

    private fun finishWithContact(contact: BaseContact) {
        val activity = requireFragmentActivity()
        val returnIntent = Intent().also {
            // The caller reads the chosen contact under this key; BaseContact must be storable as
            // an Intent extra for putExtra to accept it.
            it.putExtra("bundle_contact_parcelable", contact)
        }
        // The result is set before finish so the calling activity receives RESULT_OK together with
        // the contact.
        activity.setResult(Activity.RESULT_OK, returnIntent)
        activity.finish()
    }

    override fun setPresenter(presenter: ContactSearchPresenter) {
        this.mPresenter = presenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the framework never calls onCreateOptionsMenu, and the search field would
        // not appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        inflater.inflate(R.menu.virtual_meeting_contact_search_menu, menu)

        val menuItem = menu.findItem(R.id.action_search)
        val searchView = menuItem.actionView as SearchView
        searchView.queryHint = searchView.context.getString(R.string.vm_search_contact)

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                Logger2.debug("onQueryTextChange: $newText")
                // Every text change is forwarded, including clearing the field to an empty string;
                // returning false leaves SearchView's default handling in place.
                mPresenter.search(newText)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Submitting adds nothing, since results already follow each text change.
                return false
            }
        })

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val contactProvider = MeetingDependencies.INSTANCE.getContactProviders(requireAppContext())

        // Runs before the layout is inflated, ahead of onViewCreated, which relies on mPresenter
        // already being set.
        MeetingDependencies.INSTANCE.createAttendeeSearchPresenter(this, contactProvider)

        return inflater.inflate(R.layout.frag_contact_search_list, container, false)
    }

}
