/*
 * Shows a user's announcement history in a list that can be refreshed and filtered, backed by the
 * per-user cache in AnnouncementHistoryStore. Every cache lookup uses the username with the missed
 * flag appended as its key, so the all/read and missed views keep separate lists, page counters
 * and total-page counts. Server pages are fetched through AnnouncementApi, merged into the cached
 * list by id and saved back, and then updateList sorts the cache newest first, filters it and
 * binds it to the list view. Reloads are started by pull-to-refresh, by the filter spinner, by a
 * local broadcast and by unread-count changes.
 */
package com.welsanor.frsipmobile.csd.history.announcement

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.welsanor.frsiplibrary.profile.Profile
import welsanor.com.root.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import org.json.JSONException
import org.json.JSONObject
import org.linphone.RootMainActivity
import unnamed.AnnouncementApi
import unnamed.AnnouncementHistory
import unnamed.AnnouncementHistoryAdapter
import unnamed.AnnouncementHistoryStore
import unnamed.BaseHistoryFragment
import kotlin.collections.sortWith
import kotlin.comparisons.compareValues
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import unnamed.Logger2

/**
 * Displays all the announcement history with corresponding filter options:
 * MISSED, READ
 */
class AnnoucementHistoryFragment : BaseHistoryFragment(){

    /**
     * When true, the next non-empty updateList builds a new adapter instead of notifying the old
     * one; each spinner selection sets it and updateList clears it.
     */
    private var reloadRequired: Boolean = false
    /**
     * Appended to the username to choose the cache key, so it decides which stored list the view
     * reads.
     */
    private var missedOnly: Boolean = false
    /**
     * Follows the spinner position: 0 all, 1 filtered copy of the cached list, 2 missed.
     */
    private var filterType = 0
    private var spinner: Spinner? = null
    private var receiver: AlarmAcknowledgeReceiver? = null


    override fun getListId(): Int {
        return R.id.alarmHistoryList
    }

    override fun getEmptyViewId(): Int {
        return R.id.noAlarmHistory
    }

    override fun getProgressColor(): Int {
        return R.color.colorPrimary
    }

    override fun getRefreshLayoutId(): Int {
        return R.id.srlAlarmHistory
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)
        // Items are looked up in the full cached list by indexOf, because when filterType is 1 a
        // position in the shown filtered list need not match a position in the stored list.
        listView.setOnItemClickListener { adapterView, view, i, l ->
            val item = adapterView.getItemAtPosition(i) as AnnouncementHistory
            val fullList = AnnouncementHistoryStore.getInstance().getList(Profile.getUsername(activity) + missedOnly)
            (activity as RootMainActivity).openAnnouncementDetail(fullList.indexOf(item), missedOnly)
        }

        // A pull-to-refresh reloads every page loaded so far for the current filter, not just the
        // first one.
        refreshLayout.setOnRefreshListener {
            loadHistory(missedOnly)
        }

        setupFilterSpinner()

        val filter = IntentFilter()
        filter.addAction("X-frSIP-Announcement")

        receiver = AlarmAcknowledgeReceiver()
        // Registered each time the view is created and unregistered in onDestroyView, so the
        // receiver only lives as long as the view.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver!!, filter)

        loadHistory(reloadRequired)

    }

    /**
     * Type 0 with every loaded item unread, more server pages left and a changed unread count
     * loads one more page.
     */
    override fun onUnreadCountChanged(type: Int, unreadCount: Int, totalCount: Int, previousUnreadCount: Int) {
        if (type == 0) {
            val profileId = Profile.getUsername(activity) + missedOnly
            if (unreadCount == totalCount && AnnouncementHistoryStore.getInstance().getPage(profileId) < AnnouncementHistoryStore.getInstance().getTotalPages(profileId) && previousUnreadCount != unreadCount) {
                loadNextPage(missedOnly)
            }
        }
    }

    /**
     * Loads the announcement history
     */
    fun loadHistory(missed: Boolean) {
        // The stored page is how many pages are loaded so far; 0 means nothing is cached yet and
        // is treated as 1.
        val profileId = Profile.getUsername(activity) + missed
        var loadTo = AnnouncementHistoryStore.getInstance().getPage(profileId)
        loadTo = if (loadTo == 0) {
            loadTo + 1
        } else {
            loadTo
        }
        // Reloads from offset 0 in a single request covering every loaded page, e.g. a stored page
        // of 3 asks for 45 items.
        fetchAnnouncements(missed, loadTo, 0, PAGE_SIZE * loadTo, true)
    }

    /**
     * Requests the announcement list based on the filter, next page to load and an offset
     */
    private fun fetchAnnouncements(missed: Boolean, nextPage: Int, offset: Int, nextCount: Int, shouldSyncMissedAnnouncement: Boolean) {
        // The missed view never calls the server; it only shows what is already cached under the
        // missed key.
        if (missed) {
            updateList(missed)
            return
        }

        setRefreshing(true)

        val profileId = Profile.getUsername(requireContext()) + missed
        AnnouncementApi.fetchAnnouncements(requireContext(),
                Profile.getUsername(requireContext()),
                missed,
                nextPage,
                offset, nextCount,
                object : AnnouncementApi.AnnouncementCallback{
                    override fun onSuccess(jsonResponse: JSONObject) {
                        // The response can arrive after the view is destroyed; the method then
                        // returns without touching the cache or the UI.
                        if (view == null) {
                            Logger2.info("Fragment detached ")
                            return
                        }

                        Logger2.info("announcement: $jsonResponse")

                        if (shouldSyncMissedAnnouncement) {
                            AnnouncementApi.syncMissedAnnouncements(requireActivity() as RootMainActivity)
                        }

                        // New ids are appended to the cached list and known ids are updated in
                        // place, so reloading the same page keeps duplicates out of the list.
                        try {
                            val announcementList = jsonResponse.getJSONArray("list")
                            val finalList = AnnouncementHistoryStore.getInstance()
                                    .getList(profileId)

                            for (index in 0 until announcementList.length()) {
                                val jsonObject = announcementList.getJSONObject(index)
                                Logger2.info("jsonObject: $jsonObject")
                                val id = jsonObject.getString("id")
                                val time = jsonObject.getString("time")
                                val title = jsonObject.getString("title")
                                val content = jsonObject.getString("content")
                                // Sender names are optional in the response and become empty
                                // strings when missing; every other field is required and a
                                // missing one throws JSONException.
                                val firstName= if (jsonObject.has("firstname")) jsonObject.getString("firstname") else ""
                                val lastName = if (jsonObject.has("lastname")) jsonObject.getString("lastname") else ""
                                val sender = jsonObject.getString("sender")
                                val read = jsonObject.getString("missed") == "1"

                                val cacheData = findAnnouncementInCache(id, profileId)
                                if (cacheData == null) {
                                    finalList.add(AnnouncementHistory(id, time, title, content, read, sender, read, firstName, lastName))
                                } else {
                                    cacheData.time = time
                                    cacheData.title = title
                                    cacheData.content = content
                                    cacheData.isRead = read
                                    cacheData.sender = sender
                                }
                            }

                            AnnouncementHistoryStore.getInstance().saveList(profileId, finalList)
                            // Total pages come from the server count divided by PAGE_SIZE, e.g. a
                            // count of 23 gives ceil(23 / 15.0) = 2.
                            val page = Math.ceil(jsonResponse.getInt("count")/PAGE_SIZE.toDouble()).toInt()
                            AnnouncementHistoryStore.getInstance().setTotalPages(profileId, page)
                            // Stores the requested page as the loaded page, which loadHistory and
                            // loadNextPage use next time.
                            AnnouncementHistoryStore.getInstance().setPage(profileId, nextPage)

                            Logger2.info("Announcement Loaded success")
                            setRefreshing(false)

                        } catch (e: JSONException) {
                            Logger2.error(e)
                        } finally {
                            Logger2.info("Announcement Loaded failed exception")
                            updateList(missed)
                            setRefreshing(false)
                        }
                    }

                    // On failure the cached list is still shown, so earlier results stay on
                    // screen.
                    override fun onFailure() {
                        Logger2.info("Announcement Loaded failed")
                        updateList(missed)
                        setRefreshing(false)
                    }

                })
    }

    /**
     * Asks for one page past the loaded ones, starting at the cached count; e.g. 15 cached at page
     * 1 requests page 2 from offset 15 with 15 items.
     */
    private fun loadNextPage(missed: Boolean) {
        val profileId = Profile.getUsername(activity) + missed
        fetchAnnouncements(missed,
                AnnouncementHistoryStore.getInstance().getPage(profileId) + 1,
                AnnouncementHistoryStore.getInstance().getList(profileId).size,
                PAGE_SIZE, false)
    }

    /**
     * Finds the cached announcement with the given id, or null if there is none
     */
    private fun findAnnouncementInCache(id: String, profileId: String): AnnouncementHistory? {
        // Linear scan that returns the first cached entry with a matching id.
        for (announcement in AnnouncementHistoryStore.getInstance().getList(profileId)) {
            if (announcement.id == id) {
                return announcement
            }
        }
        return null
    }

    /**
     * Sets up the specific spinner for announcement fragment
     */
    private fun setupFilterSpinner() {

        val spinnerAdapter = ArrayAdapter<String>(requireActivity(), R.layout.spinner_title, resources.getStringArray(R.array.annoucement_filter_options))
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        spinner = view?.findViewById<Spinner>(R.id.spinHistoryTypes)
        spinner?.adapter = spinnerAdapter
        // Position 0 fetches from the server, while positions 1 and 2 only redraw from the cache.
        spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                reloadRequired = true
                when (i) {
                    0 -> {
                        // All
                        missedOnly = false
                        emptyText.text = getString(R.string.no_alarm_history)
                        filterType = 0
                        loadHistory(missedOnly)
                    }
                    1 -> {
                        // Read
                        missedOnly = false
                        emptyText.setText(R.string.no_read_annoucement)
                        filterType = 1
                        updateList(missedOnly)
                    }
                    2 -> {
                        // Missed
                        missedOnly = true
                        emptyText.setText(R.string.no_missed_alarm_history)
                        filterType = 2
                        updateList(missedOnly)
                    }
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {

            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_alarm_history, container, false)
    }

    /**
     * Unregisters before super and clears the field, so a second call finds nothing to unregister.
     */
    override fun onDestroyView() {
        receiver?.let { LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it) }
        receiver = null
        super.onDestroyView()
    }

    private fun updateList(missed: Boolean) {
        // Server callbacks and broadcasts can land after the fragment is detached, when activity
        // and resources are unavailable.
        if (!isAdded) return
        val profileId = Profile.getUsername(activity) + missed
        var list = AnnouncementHistoryStore.getInstance().getList(profileId)
        // Sorts the stored list itself, so the cache keeps the newest-first order for later
        // lookups such as the indexOf in the click listener.
        if (list.size > 1) {
            list.sortWith(NewestFirstComparator())
        }

        Logger2.info("ALL annoucement count: ${list.size}")

        // filter returns a new list, so the cached list is left unchanged.
        if (filterType == 1) {
            // read
            list = list.filter { !it.isRead } as ArrayList<AnnouncementHistory>
        }

        Logger2.info("Read annoucement count: ${list.size}")

        if (list.isNotEmpty()) {
            // A filtered copy is not a list any current adapter holds, so filterType 1 always gets
            // a fresh adapter.
            if (reloadRequired || listView.adapter == null || filterType == 1) {
                reloadRequired = false
                listView.adapter = AnnouncementHistoryAdapter(requireActivity(), R.layout.announcement_history_listview_child_layout, list)
            } else {
                (listView.adapter as AnnouncementHistoryAdapter).notifyDataSetChanged()
            }

            showList()
        } else {
            showEmpty()
        }
    }

    /**
     * Reloads the current filter when a local broadcast with the announcement action arrives.
     */
    inner class AlarmAcknowledgeReceiver : BroadcastReceiver() {

        /**
         * Exceptions are caught and logged, so a broadcast that lands during teardown cannot crash
         * the app.
         */
        override fun onReceive(context: Context, intent: Intent) {
            try {
                if (view != null) {
                    loadHistory(missedOnly) // automatically calls updateList
                }
            } catch (ex: Exception) {
                Logger2.warn("Fragment probably detached: $ex")
            }
        }

    }

    companion object {

        const val PAGE_SIZE = 15
        /**
         * A single shared formatter that parses server times with the default locale and time
         * zone.
         */
        var DATE_FORMAT: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        /**
         * Arguments are swapped in compareValues to sort descending; e.g. o1 at 2000 ms and o2 at
         * 1000 ms give compareValues(1000, 2000) < 0, so o1 goes first.
         */
        class NewestFirstComparator : Comparator<AnnouncementHistory> {
            override fun compare(o1: AnnouncementHistory, o2: AnnouncementHistory): Int {
                return compareValues(parseTimestamp(o2.time), parseTimestamp(o1.time))
            }
        }

        /**
         * A null parse result maps to 0, while a string that cannot be parsed makes
         * DateFormat.parse throw ParseException.
         */
        fun parseTimestamp(stringDate: String): Long {
            return DATE_FORMAT.parse(stringDate)?.time ?: 0

        }

    }

}
