/*
 * Serves contact rows from a SIP contact database through a cursor that is produced on demand by
 * searching with the current filter. onInit creates the SQL helper once on the IO dispatcher.
 * Every read goes through getCursor, which first calls onInit and then asks the cursor getter for
 * the current cursor. Changing searchFilter invalidates that getter, so the next read runs a new
 * search and the old cursor is closed. A full unfiltered listing read by getContacts is kept in
 * memory and reused for later unfiltered page requests.
 */
package com.welsanor.virtualmeeting.data.contacts.frsipcontact

import android.content.Context
import android.database.Cursor
import com.welsanor.virtualmeeting.data.contacts.BaseContact
import com.welsanor.virtualmeeting.data.contacts.IContactProvider
import com.welsanor.virtualmeeting.util.SuspendableVolatileObject
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import unnamed.Logger2

class FrsipContactProvider(private val context:Context): IContactProvider<BaseContact, String>, CoroutineScope {
    override val tableName: String = "SipContact"
    private var sqlHelper: SipContactSqlHelper? = null
    private lateinit var mDeferredSqlHelper: Deferred<SipContactSqlHelper>

    private fun getContactFromCursor(cursor:Cursor):BaseContact =
        SipContactSqlHelper.fromCursor(cursor, tableName)

    private val job by lazy { Job() }
    override val coroutineContext: CoroutineContext by lazy { job + Dispatchers.Main }
    private val ioContext by lazy { job + Dispatchers.IO }

    /**
     * Set only by a full unfiltered read in getContacts.
     */
    private var cachedContacts:List<BaseContact>? = null
    private var searchTerm:String? = null
    private val mCursorGetter = SuspendableVolatileObject({
        // Uses the stored helper when present; otherwise it awaits the deferred and stores the
        // result, so later searches skip the await.
        val helper = sqlHelper
                ?: mDeferredSqlHelper.await().also {
                    sqlHelper = it
                }

        val start = System.nanoTime()
        val result = helper.search(searchTerm)
        val end = System.nanoTime()
        Logger2.d("helper.getCursor for term:$searchTerm took ${end - start} nanoseconds, which is ${(end-start)/1000000} milliseconds")
        result
    },{
        // Receives the previously produced cursor, which may be null, and closes it.
        it?.close()
    })

    override suspend fun getContact(position: Int): BaseContact {
        return getCursor().let { cursor ->
            if (cursor.moveToPosition(position)) {
                getContactFromCursor(cursor)
            } else {
                throw Exception("unable to get contact at position:$position, failed to moveCursor")
            }
        }
    }

    override suspend fun getContacts(skip:Int,size:Int): List<BaseContact> {
        val cached = cachedContacts
        if(cached != null&& (searchTerm==null||searchTerm!!.isEmpty())){
            Logger2.d("using cached mCallContacts")
            // Example: with 12 cached contacts, skip 10 and size 5 gives subList(10, 12), which
            // holds two contacts.
            return cached.subList(skip, skip + kotlin.math.min(size, cached.size - skip))
        }
        val contacts:MutableList<BaseContact> = mutableListOf()
        val cursor = getCursor()
        // Example: with 30 rows, skip 25 and size 10 gives a realSize of 5.
        val realSize = Math.min(cursor.count - skip, size)
        if (realSize == 0) {
            return contacts
        }
        if (!cursor.moveToPosition(skip)) {
            return contacts
        }
        for (index in 0 until realSize) {
            // Stops early if the cursor runs out before realSize rows have been read.
            if (!cursor.isAfterLast) {
                contacts.add(getContactFromCursor(cursor))
                cursor.moveToNext()
            }else{
                Logger2.w("getContacts - unable to get contacts skip:$skip, size:$realSize, totalCount:${cursor.count}, currentIndex: $index, failed to moveCursor, item doesn't exist")
                break
            }
        }
        // Only a full, unfiltered listing is cached
        if(size == Int.MAX_VALUE
                && skip == 0
                && (searchTerm == null || searchTerm!!.isEmpty())){
            cachedContacts = contacts
        }
        return contacts
    }


    override suspend fun getCount():Int{
        return getCursor().count
    }
    private suspend fun getCursor():Cursor{
        onInit()
        return mCursorGetter.get()!!
    }

    override suspend fun onInit() {
        // An existing deferred that was not cancelled is reused, so the helper is created once.
        if (::mDeferredSqlHelper.isInitialized && !mDeferredSqlHelper.isCancelled) {
            return
        }
        // coroutineScope returns only after the async child finishes, so the field receives a
        // completed deferred and the await below returns at once.
        mDeferredSqlHelper = coroutineScope {
            async(ioContext) {
                SipContactSqlHelper.getInstance(context)
            }
        }
        mDeferredSqlHelper.await()
    }

    override var searchFilter:String
        get() = searchTerm ?:""
        set(value) {
            // Setting the same value again keeps the current cursor instead of running the search
            // again.
            if(searchTerm != value){
                searchTerm = value
                mCursorGetter.invalidate()
            }
        }
}
