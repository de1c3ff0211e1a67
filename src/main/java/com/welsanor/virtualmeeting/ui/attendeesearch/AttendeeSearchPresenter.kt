/*
 * Presenter that searches a list of contact providers and pushes the merged results to a view. The
 * constructor indexes providers by tableName and registers itself with the view. Every search path
 * (subscribe, search and the Filter) ends in setSearchTerm. setSearchTerm stores the term and
 * launches a coroutine that sets each provider's searchFilter, collects getContacts results,
 * flattens them and calls view.showContacts.
 */
package com.welsanor.virtualmeeting.ui.attendeesearch

import android.widget.Filter
import android.widget.Filterable
import com.welsanor.virtualmeeting.data.contacts.BaseContact
import com.welsanor.virtualmeeting.data.contacts.frsipcontact.FrsipContactProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import unnamed.ContactSearchPresenter
import unnamed.ContactSearchView
import unnamed.Logger2
import kotlin.coroutines.CoroutineContext

class AttendeeSearchPresenter(
    private val view: ContactSearchView,
    private val providers: List<FrsipContactProvider>
): CoroutineScope, ContactSearchPresenter, Filterable {

    /**
     * SupervisorJob keeps one failed launched search from cancelling the scope or other searches.
     */
    private val scope = SupervisorJob()
    /**
     * Main dispatcher, so view.showContacts runs on the main thread.
     */
    override val coroutineContext: CoroutineContext = scope + Dispatchers.Main

    private val providerMap = HashMap<String?, FrsipContactProvider?>()
    private var searchTerm: CharSequence? = null

    init {
        for (provider in this.providers) {

            when {
                // Duplicate tableName values fail construction; because the key is nullable, one
                // provider with a null tableName is accepted.
                providerMap.containsKey(provider.tableName) -> throw Exception("provider tag:${provider.tableName} is not unique," +
                " existing:${providerMap[provider.tableName]?.javaClass?.simpleName}, new:${provider.javaClass.simpleName}")
            }

            providerMap[provider.tableName] = provider
        }

        view.setPresenter(this)

    }

    private suspend fun initProvidersAwait() {
        coroutineScope {
            providers.map { provider ->
                async {
                    provider.onInit()
                }
            }.forEach { it.await() }

            search(null)
        }
    }

    /**
     * Gets contacts from providers and drop their results to their views.
     */
    override fun subscribe() {
        // Starts each provider's onInit without awaiting it, then requests an unfiltered search.
        providers.map { provider ->
            async {
                provider.onInit()
            }
        }

        search(null)
    }

    inner class SearchFilter: Filter() {

        /**
         * Never filled or changed; results reach the user through the view, not through
         * FilterResults.
         */
        private val results = FilterResults()

        /**
         * Both filter callbacks call search with the same constraint, so one pass with "ab" runs
         * one search and the second call is dropped by the equality check; a null constraint runs
         * twice.
         */
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            applyFilter(constraint)
        }

        override fun performFiltering(constraint: CharSequence?): FilterResults {
            return applyFilter(constraint)
        }

        private fun applyFilter(constraint: CharSequence?): FilterResults {
            search(constraint)
            return results
        }
    }

    override fun search(term: CharSequence?) {
        setSearchTerm(term)
    }

    override fun getFilter(): Filter {
        return searchFilter
    }

    private val filterLazy: Lazy<SearchFilter> = lazy { SearchFilter() }
    val searchFilter: SearchFilter
        get() = filterLazy.value

    /**
     * Synchronized because performFiltering calls this off the main thread, making the
     * compare-and-store atomic.
     */
    @Synchronized
    fun setSearchTerm(term: CharSequence?) {

        // Repeating a non-null term is ignored, but null always re-runs the unfiltered search.
        if (searchTerm == term && term != null) return

        searchTerm = term

        launch {
            view.showContacts(updateContacts(term?.toString()))
        }
    }

    private suspend fun updateContacts(term: String?): List<BaseContact> {
        var contacts: List<BaseContact>
        var ellapsed = System.nanoTime()
        val providerContacts = providers.map { provider ->
            coroutineScope {
                    async {
                        // A null term is passed to providers as an empty string.
                        provider.searchFilter = term ?: ""
                        provider.getContacts()
                    }
            }
        }.map {
            it.await()
        }

        // Flattened in provider list order.
        contacts = providerContacts.flatten()
        ellapsed = System.nanoTime() - ellapsed
        // Integer division, so 2,500,000 ns logs as 2 ms.
        val ellapsedMS = ellapsed/1000000
        Logger2.log("updateContacts retrieved ${contacts.size} contacts from ${providers.size} providers in $ellapsed nanoseconds, which is $ellapsedMS milliseconds")
        return contacts
    }
}
