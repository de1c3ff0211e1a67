/*
 * Serves ContactSource from a remote server through a Retrofit ContactApi. Each networked method
 * wraps one ContactApi request in safeApiCall and then, for most, unwraps the response body into
 * the Result shape the interface asks for; a non-success status passes its error through. Many
 * interface methods make no request: they log and return an empty success, an empty
 * PhonebookContact, false or nothing. getContacts and fetchContactGroups both rely on
 * getContactsAndGroups. The avatar methods hand the ImageView to the application's image loaders
 * and wrap any callback in BigAvatarCallback or SmallAvatarCallback.
 */
package com.welsanor.contacts.refactor.data.source.remote

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.widget.ImageView
import com.welsanor.contacts.R
import com.welsanor.contacts.refactor.data.source.ContactSource
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.network.retro.WelsanorRepository
import com.welsanor.frsiplibrary.network.retro.Result
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Retrofit
import unnamed.AppUtils
import unnamed.ApiError
import unnamed.AvatarLoader.AvatarCallback
import unnamed.PhonebookContact
import unnamed.ContactGroup
import unnamed.ContactGroupResponse
import unnamed.ContactQuery
import unnamed.ContactsAndGroupsResponse
import unnamed.Logger2

class ContactsRemoteDataSource(
    application: FrsipApplication,
    private val retrofit: Retrofit) : WelsanorRepository(application), ContactSource {

    /**
     * Created once from the injected Retrofit instance. Every request in this class goes through
     * it, so its interface must declare each method called below with matching parameter order.
     */
    private val contactApi: ContactApi = retrofit.create(ContactApi::class.java)
    /**
     * Read once at construction from resources. It is passed as the first argument to most
     * ContactApi calls, but updateFavoriteList, getFavoriteList and searchCorporateContacts send
     * requests without it.
     */
    private val baseUrl: String = application.getString(R.string.appUrl)
    /**
     * The constructor parameter is not a property, so the application is kept here. It is used for
     * display names in log lines, for image loading and as the context getter's value.
     */
    private val frsipApplication = application

    /**
     * The fetch flag is ignored. The Result from safeApiCall is returned as is, so status and
     * error are whatever that call produced.
     */
    override suspend fun getContact(id: String, fetch: Boolean): Result<PhonebookContact> {
        Logger2.debug("getContact($id)")
        return safeApiCall { contactApi.getContact(baseUrl, id) }
    }

    /**
     * This is a success whose data is null rather than an error, so callers must null-check the
     * cursor.
     */
    override suspend fun getNativeContacts(query: ContactQuery): Result<Cursor> {
        Logger2.debug("getNativeContacts(searchKey = ${query.searchKey}, filters = ${query.filters.size}). Ignore")
        return Result.success(null)
    }

    /**
     * The query is only logged, and every search answers with an empty success.
     */
    override suspend fun searchContacts(query: ContactQuery): Result<List<PhonebookContact>> {
        Logger2.debug("searchContact(searchKey = ${query.searchKey}, filters = ${query.filters.size})")
        return Result.success(emptyList())
    }

    override suspend fun getContactDetails(id: String): Result<Map<String, String>> {
        Logger2.debug("getNumbersOfNativeContact() Ignoring")
        return Result.success(emptyMap())
    }

    /**
     * The fetch flag is ignored. When the group hierarchy is supported, contacts come from the
     * combined contacts-and-groups request, get their record owners resolved in place, and are
     * returned without the groups. Otherwise a plain contacts request is made with the same fixed
     * "1" argument used by getContactsAndGroups and getFavoriteContactsTsgh.
     */
    override suspend fun getContacts(fetch: Boolean): Result<List<PhonebookContact>> {
        Logger2.debug("getContacts()")
        if (AppUtils.isPhonebookGroupHierarchySupported(context)) {
            val result = getContactsAndGroups()
            return when (result.status) {
                Result.Status.SUCCESS -> {
                    // This must run before the contacts are returned, because it sets group on the
                    // same objects. A SUCCESS with null data throws here on its data!! before
                    // reaching the next line.
                    resolveRecordOwners(result)
                    Result.success(result.data!!.contacts)
                }
                Result.Status.ERROR -> {
                    Result.error(result.error)
                }
                Result.Status.LOADING -> {
                    Result.loading()
                }
            }
        } else {
            return safeApiCall { contactApi.getContacts(baseUrl, "1") }
        }
    }

    /**
     * Mutates contacts in place and needs non-null data. Only contacts that are both ungrouped and
     * customers are touched: recordOwner "12" sets group to 12. "A12", " 12" or a value beyond Int
     * range fails to parse and sets group to -1. Other contacts keep their group unchanged.
     */
    fun resolveRecordOwners(result: Result<ContactsAndGroupsResponse>) {
        for (contact in result.data!!.contacts) {
            if (contact.isUngrouped && contact.isCustomer) {
                try {
                    contact.group = Integer.parseInt(contact.recordOwner)
                } catch (e: NumberFormatException) {
                    Logger2.error("recordOwner is not a valid number. Value of recordOwner: " + contact.recordOwner)
                    contact.group = -1
                }
            }
        }
    }

    /**
     * The input lists are ignored and nothing is sent. Callers always receive an empty list, not
     * the contacts they passed.
     */
    override suspend fun saveFavoriteContactsAndFetch(contacts: List<PhonebookContact>, remoteContacts: List<PhonebookContact>): Result<List<PhonebookContact>> {
        Logger2.debug("saveFavoriteContactsAndFetch() ignoring")
        return Result.success(emptyList())
    }

    /**
     * Nothing is sent; the answer is always an empty success.
     */
    override suspend fun saveCorporateContactsAndFetch(contacts: List<PhonebookContact>): Result<List<PhonebookContact>> {
        Logger2.debug("saveCorporateContactsAndFetch() ignoring")
        return Result.success(emptyList())
    }

    /**
     * Nothing is sent; the answer is always an empty success.
     */
    override suspend fun saveContactsAndFetch(contacts: List<PhonebookContact>): Result<List<PhonebookContact>> {
        Logger2.debug("saveContactsAndFetch() ignoring")
        return Result.success(emptyList())
    }

    /**
     * The fetch flag is ignored. Only data.contact from the response is returned. Any status other
     * than SUCCESS, and a SUCCESS with a null body, becomes Result.error carrying the call's
     * error.
     */
    override suspend fun saveContact(contact: PhonebookContact, fetch: Boolean): Result<PhonebookContact> {
        Logger2.debug("saveContact(contact = ${contact.getDisplayName(frsipApplication)})")

        return safeApiCall {
            // All arguments are positional, so their order must match createContact's parameter
            // list. contactId is not sent here, unlike updateContact.
            contactApi.createContact(
                baseUrl,
                contact.firstName,
                contact.lastName,
                contact.firstNamePronunciation,
                contact.lastNamePronunciation,
                contact.otherName,
                contact.nameTitle,
                contact.phoneNumber,
                contact.mobileNumber,
                contact.otherNumber,
                contact.smsNumber,
                contact.fax,
                contact.email,
                contact.company,
                contact.jobTitle,
                contact.department,
                contact.location
            )
        }.let {
            // Copied into a local val so the null check below smart-casts it for the success
            // branch.
            val data = it.data
            if (it.status == Result.Status.SUCCESS && data != null) {
                val result = Result.success(data.contact)
                Logger2.debug("Success = ${result.data?.getDisplayName(frsipApplication)}")
                return result
            } else {
                Logger2.debug("Error = ${it.error}")
                return Result.error(it.error)
            }
        }
    }

    /**
     * The updateCache flag is ignored. The same field list as saveContact is sent, with contactId
     * inserted after baseUrl, and the server's success flag is returned as the Boolean.
     */
    override suspend fun updateContact(contact: PhonebookContact, updateCache: Boolean): Result<Boolean> {
        Logger2.debug("updateContact(${contact.getDisplayName(frsipApplication)})")

        return safeApiCall {
            contactApi.updateContact(
                baseUrl,
                contact.contactId,
                contact.firstName,
                contact.lastName,
                contact.firstNamePronunciation,
                contact.lastNamePronunciation,
                contact.otherName,
                contact.nameTitle,
                contact.phoneNumber,
                contact.mobileNumber,
                contact.otherNumber,
                contact.smsNumber,
                contact.fax,
                contact.email,
                contact.company,
                contact.jobTitle,
                contact.department,
                contact.location
            )
        }.let {
            val data = it.data
            if (it.status == Result.Status.SUCCESS && data != null) {
                Logger2.debug("Success = ${data.success}")
                return Result.success(data.success)
            } else {
                Logger2.debug("Error = ${it.error}")
                return Result.error(it.error)
            }
        }
    }

    /**
     * Only contactId identifies the record, and the fetch flag is ignored. A server that answers
     * SUCCESS with success = false still yields a success Result holding false.
     */
    override suspend fun deleteContact(contact: PhonebookContact, fetch: Boolean): Result<Boolean> {
        Logger2.debug("deleteContact(${contact.getDisplayName(frsipApplication)})")

        return safeApiCall {
            contactApi.deleteContact(baseUrl, contact.contactId)
        }.let {
            val data = it.data
            if (it.status == Result.Status.SUCCESS && data != null) {
                val result = Result.success(data.success)
                Logger2.debug("Success = $result")
                return result
            } else {
                Logger2.debug("Error = ${it.error}")
                return Result.error(it.error)
            }
        }
    }

    /**
     * The contact parameter is only logged. The whole favorites list is serialized by
     * FavoriteList.SERIALIZER and sent in one request, so the server receives the complete list
     * rather than a single change.
     */
    override suspend fun updateFavoriteList(contact: PhonebookContact, favorites: List<PhonebookContact>): Result<Boolean> {
        Logger2.debug("updateFavoriteList(contact = ${contact.getDisplayName(frsipApplication)}, favorites = ${favorites.size})")

        return safeApiCall {
            // The second argument is always an empty JSON array, "[]", whatever favorites holds.
            contactApi.updateFavoriteList(FavoriteList.SERIALIZER.serialize(favorites), JSONArray().toString())
        }.let {
            val data = it.data
            if (it.status == Result.Status.SUCCESS && data != null) {
                Logger2.debug("Success = ${data.success}")
                return Result.success(data.success)
            } else {
                Logger2.debug("Error = ${it.error}")
                return Result.error(it.error)
            }
        }
    }

    override fun getContactBySmsNumber(number: String, numberWithCode: String): PhonebookContact {
        Logger2.debug("getContactBySmsNumber($number, $numberWithCode) Ignore")
        // Returns a new empty PhonebookContact rather than null, so callers always get an object.
        return PhonebookContact()
    }

    /**
     * Any id yields a new empty contact without a lookup.
     */
    override fun getContactById(id: String): PhonebookContact {
        Logger2.debug("getContactById(${id}) Ignore")
        return PhonebookContact()
    }

    /**
     * Any IM user yields a new empty contact without a lookup.
     */
    override fun getContactByImUser(imUser: String): PhonebookContact {
        Logger2.debug("getContactByImUser(${imUser}) Ignore")
        return PhonebookContact()
    }

    /**
     * The response body is turned into text and parsed as a JSON object keyed by the queried name.
     * For name "x" and body {"x":{"ssoid":"u1","tel_no":"null"}}, the result has contactId and
     * imUser "u1", phoneNumber "" and every other field "". A key missing from the inner object
     * also yields "".
     */
    override suspend fun getExactMatch(name: String): Result<PhonebookContact> {
        Logger2.debug("getExactMatch($name)")

        val result = safeApiCall {
            contactApi.getExactMatch(baseUrl, name)
        }

        val data = result.data
        if (result.status == Result.Status.SUCCESS && data != null) {
            // A body whose text is not a JSON object throws JSONException. It is not caught here,
            // so it reaches the caller instead of becoming an error Result.
            val json = JSONObject(data.toString())
            if (json.has(name)) {
                val jsonObject: JSONObject = json.getJSONObject(name)
                val ssoid = if (jsonObject.has("ssoid")) jsonObject.getString("ssoid") else ""
                val full_name = if (jsonObject.has("full_name")) jsonObject.getString("full_name") else ""
                val dept_unit_code = if (jsonObject.has("dept_unit_code")) jsonObject.getString("dept_unit_code") else ""
                val employee_type = if (jsonObject.has("employee_type")) jsonObject.getString("employee_type") else ""
                val faculty = if (jsonObject.has("faculty")) jsonObject.getString("faculty") else ""
                val sty_pgm = if (jsonObject.has("sty_pgm")) jsonObject.getString("sty_pgm") else ""
                // Only sty_year and tel_no are vars, because only they are reset below. Every
                // other field keeps the text "null" if the server sent it.
                var sty_year : String? = if (jsonObject.has("sty_year")) jsonObject.getString("sty_year") else ""
                val sty_level = if (jsonObject.has("sty_level")) jsonObject.getString("sty_level") else ""
                var tel_no : String? = if (jsonObject.has("tel_no")) jsonObject.getString("tel_no") else ""

                // The comparison ignores case, so "NULL" or "Null" is cleared too.
                if(sty_year.equals("null", true)){
                    sty_year = ""
                }

                if(tel_no.equals("null", true)){
                    tel_no = ""
                }

                // ssoid fills both contactId and imUser, dept_unit_code goes into department and
                // full_name into fullName.
                val contact = PhonebookContact(contactId = ssoid,
                    imUser = ssoid,
                    fullName = full_name,
                    employeeType = employee_type,
                    department = dept_unit_code,
                    studentProgram = sty_pgm,
                    studentYear = sty_year,
                    studentLevel = sty_level,
                    phoneNumber = tel_no,
                    faculty = faculty)
                contact.updateIndexes(context)
                return Result.success(contact)
            }
        }

        // An error status, an empty body or a missing name key all end here. They return the
        // call's own error, or a fresh ApiError when the call held none.
        return Result.error(result.error ?: ApiError(""))
    }

    override suspend fun searchImAndSmsUsers(name: String): List<PhonebookContact> {
        Logger2.debug("searchImAndSmsUsers($name). Ignoring")
        return emptyList()
    }

    /**
     * No baseUrl is sent. Elements of "favoriteData" whose "displayData" has a "recordType" key
     * become contacts, with "bookid" as contactId and isSynced true. Elements without "recordType"
     * are skipped. A non-SUCCESS status returns the call's error.
     */
    override suspend fun getFavoriteList(): Result<List<PhonebookContact>> {
        Logger2.debug("getFavoriteList()")

        return safeApiCall {
            contactApi.getFavoriteListTsgh()
        }.let {
            if (it.status == Result.Status.SUCCESS) {
                try {
                    // A null body becomes the text "null" through Kotlin's toString on a nullable
                    // value. JSONObject then rejects that text, so it ends in the catch below.
                    val json = it.data.toString()
                    val jsonObject = JSONObject(json)
                    val favoriteDataJsonArray = jsonObject.getJSONArray("favoriteData")
                    Logger2.debug("favoriteData : " + favoriteDataJsonArray)
                    val contacts = ArrayList<PhonebookContact>()

                    var i = 0
                    val n = favoriteDataJsonArray.length()
                    while (i < n) {
                        val `object` = favoriteDataJsonArray.getJSONObject(i)
                        val displayDataObject = `object`.getJSONObject("displayData")
                        if (displayDataObject.has("recordType")) {
                            // getString throws when "bookid" is missing. That sends the whole
                            // parse to the catch, discarding contacts already collected.
                            val imUser = `object`.getString("bookid")
                            // optString falls back to "" for each absent display field, so only
                            // "bookid" and "displayData" are strictly required.
                            val company = displayDataObject.optString("company", "")
                            val firstName = displayDataObject.optString("firstname", "")
                            val lastName = displayDataObject.optString("lastname", "")
                            val type = displayDataObject.optString("recordType", "")
                            val mobile_number = displayDataObject.optString("mobile_number", "")
                            val phone_number = displayDataObject.optString("phone_number", "")
                            contacts.add(PhonebookContact(contactId = imUser, firstName = firstName, lastName = lastName, company = company, phoneNumber = phone_number, mobileNumber = mobile_number, recordType = type, isSynced = true))
                        }
                        i += 1
                    }
                    return Result.success(contacts)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // A parse failure is reported as a success with an empty list, so callers
                    // cannot tell it from having no favorites.
                    return Result.success(ArrayList())
                }
            } else {
                return Result.error(it.error)
            }
        }
    }

    /**
     * The fetch flag is ignored. No query is passed, so the call uses the default query value that
     * ContactSource declares for searchCorporateContacts.
     */
    override suspend fun getCorporateContacts(fetch: Boolean): Result<List<PhonebookContact>> {
        return searchCorporateContacts()
    }

    /**
     * Only searchKey reaches the server; filters are only logged. The contacts come from the
     * response's favorites field.
     */
    override suspend fun searchCorporateContacts(query: ContactQuery): Result<List<PhonebookContact>> {
        Logger2.debug("searchCorporateContacts(searchKey = ${query.searchKey}, filters = ${query.filters.size})")

        return safeApiCall {
            contactApi.searchCorporateContacts(query.searchKey, 0, 1111111)
        }.let {
            val data = it.data
            if (it.status == Result.Status.SUCCESS && data != null) {
                return Result.success(data.favorites)
            } else {
                return Result.error(it.error)
            }
        }
    }

    /**
     * The updateCache flag is ignored and the request arguments are fixed. The list returned is
     * the response's own objects, edited in place.
     */
    override suspend fun getUchatContacts(updateCache: Boolean): Result<List<PhonebookContact>> {
        Logger2.debug("getUchatContacts()")

        return safeApiCall {
            contactApi.getUchatContacts(baseUrl, 0, 1111111, 1)
        }.let {
            val data = it.data
            if (it.status == Result.Status.SUCCESS && data != null) {
                // A null contacts list is returned as a success holding null. Otherwise imUser is
                // copied from contactId, and a null phoneNumber or studentYear is turned into "",
                // the same as getExactMatch leaves them.
                val list = data.favorites
                if (list != null) {
                    for (contact in list) {
                        contact.imUser = contact.contactId
                        if (contact.phoneNumber == null) {
                            contact.phoneNumber = ""
                        }
                        if (contact.studentYear == null) {
                            contact.studentYear = ""
                        }
                    }
                }
                return Result.success(list)
            } else {
                return Result.error(it.error)
            }
        }
    }

    /**
     * Same request as the non-hierarchy branch of getContacts.
     */
    override suspend fun getFavoriteContactsTsgh(update: Boolean): Result<List<PhonebookContact>> {
        Logger2.debug("getFavoriteContactsTsgh()")
        // The update flag is ignored, and the Result from safeApiCall is returned unchanged.
        return safeApiCall { contactApi.getContacts(baseUrl, "1") }
    }

    /**
     * Always false, without checking anything.
     */
    override suspend fun hasCorporateContacts(): Boolean {
        Logger2.debug("hasCorporateContacts() ignoring")
        return false
    }

    /**
     * Always false, without checking anything.
     */
    override suspend fun hasLocalContacts(): Boolean {
        Logger2.debug("hasLocalContacts() ignoring")
        return false
    }

    override fun getContactByNumber(number: String): PhonebookContact {
        Logger2.debug("getContactByImUser($number) Ignore")
        return PhonebookContact()
    }

    /**
     * Any number yields an empty list without a request.
     */
    override suspend fun searchImUsers(number: String): List<PhonebookContact> {
        Logger2.debug("searchImUsers($number). Ignoring")
        return listOf()
    }

    /**
     * Always empty, even when the group hierarchy is supported; groups from the server are only
     * reachable through fetchContactGroups.
     */
    override suspend fun getContactGroups(update: Boolean): List<ContactGroup> {
        Logger2.warn("getContactGroups() ignoring")
        return listOf()
    }

    override suspend fun getFavoriteImListTsgh(id: String): List<PhonebookContact> {
        Logger2.debug("getFavoriteImListTsgh($id). Ignoring")
        return emptyList()
    }

    /**
     * Despite the nullable return type, every groupId gets a new empty ContactGroup, never null.
     */
    override suspend fun getContactGroup(groupId: Int): ContactGroup? {
        Logger2.warn("getContactGroupById($groupId) ignoring")
        return ContactGroup()
    }

    /**
     * Always a success holding an empty contact, whatever imUser is.
     */
    override suspend fun getCorporateContact(imUser: String): Result<PhonebookContact> {
        Logger2.debug("getCorporateContact() ignoring")
        return Result.success(PhonebookContact())
    }

    /**
     * The call, chat and video call starters do nothing beyond logging; activity and the other
     * arguments go unused.
     */
    override fun startCall(activity: Activity, number: String, name: String) {
        Logger2.debug("Start audio call ignoring.")
    }

    override fun startChat(activity: Activity, imUser: String) {
        Logger2.debug("Start conversation ignoring.")
    }

    override fun startVideoCall(activity: Activity, number: String, name: String) {
        Logger2.debug("Start video call ignoring.")
    }

    /**
     * Both branches pass the same 1024 to the loader; they differ only in whether a callback is
     * attached. The caller's onComplete runs only on a successful load, because BigAvatarCallback
     * ignores failure.
     */
    override fun getAvatar(imageView: ImageView, user: String,
                           isGroup: Boolean, defaultRes: Int,
                           callback: AvatarCallback?) {
        Logger2.debug("getBigAvatar(user = $user, isGroup = $isGroup) with default image")
        if (callback != null) {
            frsipApplication.loadImageWithCallback(imageView, user, isGroup, defaultRes, 1024, BigAvatarCallback(callback))
        } else {
            frsipApplication.loadImage(imageView, user, isGroup, defaultRes, 1024)
        }

    }

    /**
     * This uses the application's loadAvatar pair, which takes no size argument, unlike getAvatar.
     * A callback is wrapped in SmallAvatarCallback, so onComplete again runs only on success.
     */
    override fun getSmallAvatar(imageView: ImageView, user: String, isGroup: Boolean, defaultRes: Int, callback: AvatarCallback?) {
        Logger2.debug("getSmallAvatar(user = $user, isGroup = $isGroup) with default image")
        if (callback != null) {
            frsipApplication.loadAvatarWithCallback(imageView, user, isGroup, defaultRes, SmallAvatarCallback(
                callback
            ))
        } else {
            frsipApplication.loadAvatar(imageView, user, isGroup, defaultRes)
        }
    }

    /**
     * Issues the same combined request as getContacts, so using both fetches it twice.
     * Record owners are not resolved here, and a SUCCESS with null data throws.
     */
    suspend fun fetchContactGroups(): Result<List<ContactGroupResponse>> {
        Logger2.debug("fetchContactGroups()")
        val result = getContactsAndGroups()
        return when (result.status) {
            Result.Status.SUCCESS -> {
                // Only the groups are kept; the contacts in the same response are dropped.
                Result.success(result.data!!.groups)
            }
            Result.Status.ERROR -> {
                Result.error(result.error)
            }
            Result.Status.LOADING -> {
                Result.loading()
            }
        }
    }

    /**
     * A single request returns both contacts and groups. getContacts and fetchContactGroups each
     * call this, and each call issues its own request.
     */
    suspend fun getContactsAndGroups(): Result<ContactsAndGroupsResponse> {
        Logger2.debug("getContactsAndGroups()")
        return safeApiCall { contactApi.getContactsAndGroups(baseUrl, "1") }
    }

    /**
     * Returns the application on every access. getContacts uses it for the hierarchy check and
     * getExactMatch for updateIndexes.
     */
    override val context: Context get() {
        return frsipApplication
    }
}
