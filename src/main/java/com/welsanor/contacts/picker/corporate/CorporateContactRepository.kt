package com.welsanor.contacts.picker.corporate

import android.content.Context
import com.welsanor.contacts.refactor.data.source.remote.ContactApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.Logger2
import unnamed.NetworkManager
import unnamed.RetrofitClient

/**
 * Pages through the corporate phonebook (get/phonebook/corporatephonebook/view/list) of the
 * profile's server.
 */
object CorporateContactRepository {

    interface ContactsCallback {
        fun onFailure()

        /** [hasMore] is true when the page came back full, so a next page may follow. */
        fun onSuccess(searchResults: List<CorporateContact>, hasMore: Boolean)
    }

    private val scope = CoroutineScope(Dispatchers.Main + Job())

    /**
     * Asks for [limit] entries matching [query], starting at entry [offset]. The callback runs on
     * the main thread.
     */
    fun search(query: String, offset: Int, limit: Int, context: Context, callback: ContactsCallback) {
        val appContext = context.applicationContext
        scope.launch {
            val page = try {
                withContext(Dispatchers.IO) {
                    val retrofit = RetrofitClient.RetrofitFactory.createRetrofit(
                        appContext, NetworkManager.getProfileAddress(appContext)
                    )
                    val response = retrofit.create(ContactApi::class.java)
                        .searchCorporateContacts(query, offset, limit)
                    if (response.isSuccessful) response.body()?.favorites ?: emptyList() else null
                }
            } catch (e: Exception) {
                Logger2.error("Corporate contacts search failed: ${e.message}")
                null
            }
            if (page == null) {
                callback.onFailure()
            } else {
                callback.onSuccess(page.map { CorporateContact.from(it) }, page.size >= limit)
            }
        }
    }
}
