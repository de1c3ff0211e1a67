/*
 * Drives a paged search of corporate contacts for a picker view. Each change of search text clears
 * the results and fetches the first page from CorporateContactRepository. loadMore fetches the
 * next page while no page request is pending and the last response reported more. Each response
 * appends its page to the accumulated list, rebuilds the adapter over it and scrolls to where the
 * new page starts. A generation counter makes callbacks from superseded searches do nothing, and
 * item clicks map adapter positions into the accumulated list for the optional listener.
 */
package com.welsanor.contacts.picker.corporate

import android.content.Context
import com.welsanor.contacts.picker.ContactPickerPresenter
import com.welsanor.frsiplibrary.applications.FrsipApplication
import unnamed.AdapterHelper
import unnamed.BaseContactPickerFragment
import unnamed.ContactPickerView

/**
 * Coporate contact picker presenter implementation.
 */
class CorporateContactPresenter(
        private val context: Context,
        val view: ContactPickerView,
        private val listener: OnContactSelectedListener?
) : ContactPickerPresenter, AdapterHelper.AdapterListener {

    var contacts = listOf<CorporateContact>()
    var loading = false
    var hasMore = true

    private val pageSize = 20
    private var pageIndex = 0
    private var searchQuery = ""
    /**
     * Incremented on every new search text; each request captures the current value so late
     * callbacks can tell they are stale.
     */
    private var searchGeneration = 0

    init {
        view.setPresenter(this)
    }

    override fun onSearchTextChanged(searchText: String?) {
        if (searchText == null) return
        val fragment = view as BaseContactPickerFragment

        // Reset status and load contacts
        fragment.dismissSearchingSnackbar()
        contacts = listOf()
        pageIndex = 0
        searchQuery = searchText
        searchGeneration++
        loading = false
        loadContacts(false)
    }

    fun loadContacts(isLoadMore: Boolean) {
        val fragment = view as BaseContactPickerFragment
        if (isLoadMore) {
            fragment.dismissLoadingMoreSnackbar()
            loading = true
        }
        val generation = searchGeneration
        // The offset is pageIndex times pageSize, e.g. pageIndex 2 requests 20 items starting at
        // offset 40.
        CorporateContactRepository.search(searchQuery, pageIndex * pageSize, pageSize,
                context, object : CorporateContactRepository.ContactsCallback {

            override fun onFailure() {
                // Drops the failure when a newer search has started since this request was made.
                if (generation != searchGeneration) return
                if (isLoadMore) {
                    fragment.showLoadingMoreSnackbar()
                    loading = false
                } else {
                    fragment.showSearchingSnackbar()
                }
                view.setSearchText("")
            }

            override fun onSuccess(searchResults: List<CorporateContact>, hasMore: Boolean) {
                if (generation != searchGeneration) return
                this@CorporateContactPresenter.hasMore = hasMore
                // The index where the new page begins, e.g. 20 after one full page, so the scroll
                // lands on the first new row.
                val lastItemPosition = contacts.size
                contacts = contacts.plus(searchResults)
                val app = (fragment.activity?.application as FrsipApplication)
                view.setAdapter(CorporateContactAdapter(app, contacts, this@CorporateContactPresenter))
                fragment.scrollToPosition(lastItemPosition)

                if (isLoadMore) {
                    fragment.showLoadingMoreSnackbar()
                    loading = false
                } else {
                    fragment.showSearchingSnackbar()
                }
            }
        })
    }

    fun loadMore() {
        // Skips the call while a load-more request is pending or the last response reported no
        // further results.
        if (loading || !hasMore) return
        ++pageIndex
        loadContacts(true)
    }

    override fun start() {
        val app = (view.getActivity()!!.application as FrsipApplication)
        view.setAdapter(CorporateContactAdapter(app, contacts, this))
        view.notifyDataSetChanged()

    }

    override fun stop() {
    }

    override fun onItemClick(position: Int) {
        // position indexes the accumulated list across all loaded pages; a position outside it
        // throws.
        val contact = contacts[position]
        listener?.onContactSelected(contact)
    }

    interface OnContactSelectedListener {

        fun onContactSelected(contact: CorporateContact)
    }
}
