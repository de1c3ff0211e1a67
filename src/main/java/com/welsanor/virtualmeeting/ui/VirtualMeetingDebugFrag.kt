/*
 * Builds a debug screen in code: a vertical column of buttons and a search field, wrapped in a
 * ScrollView, that call the meeting repository and the contact provider by hand. Each button
 * handler starts a coroutine with launch, awaits one repository or provider call, and reports the
 * result in a Toast. The meeting buttons also time the call with System.nanoTime and log the
 * message. The fields shared by the handlers (repository, contact provider, random source, date
 * format) are lazy or built once per fragment instance, so every press reuses the same objects.
 */
package com.welsanor.virtualmeeting.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.virtualmeeting.base.BaseFragment
import com.welsanor.virtualmeeting.data.contacts.frsipcontact.FrsipContactProvider
import com.welsanor.virtualmeeting.data.model.Attendee
import com.welsanor.virtualmeeting.data.model.AttendeeRole
import com.welsanor.virtualmeeting.data.model.CallType
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.data.source.RepoInMemory
import com.welsanor.virtualmeeting.data.source.RepoRemote
import com.welsanor.virtualmeeting.data.source.VirtualMeetingRepository
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch
import kotlin.random.Random
import unnamed.Logger2.log
import org.jetbrains.anko.padding

class VirtualMeetingDebugFrag : BaseFragment() {

    /**
     * Seeded with the wall clock, so each fragment instance draws a different sequence of meeting
     * targets.
     */
    private val random = Random(System.currentTimeMillis())
    /**
     * lazy defers the profile lookup and its requireAppContext call to first access, which happens
     * in onCreateView, not when the fragment object is constructed.
     */
    private val username by lazy { Profile.getUsername(requireAppContext()) }
    /**
     * Default DateFormat instance for the current locale; its output only serves as a readable
     * suffix for the test meeting's text fields.
     */
    private val dateFormat = DateFormat.getInstance()
    private val layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply {
        topMargin = 20
        bottomMargin = 20
    }
    /**
     * Built once on first use, so the search filter set by the search field stays on this same
     * provider for later count and contact presses.
     */
    private val contactProvider by lazy { FrsipContactProvider(requireAppContext()) }

    /**
     * A RepoInMemory constructed with a RepoRemote passed in; every meeting button goes through
     * this one instance, so calls made by one button are made on the same repository object as the
     * others.
     */
    private val repoInMemory: VirtualMeetingRepository by lazy {
        RepoInMemory(
            RepoRemote(requireAppContext())
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Every view is created from requireAppContext rather than the inflater, since no XML
        // layout is used.
        val layout = LinearLayout(requireAppContext()).apply {
            gravity = Gravity.CENTER
            orientation = LinearLayout.VERTICAL
        }
        // Anko extension that applies 100 px to all four sides.
        layout.padding = 100

        // Read when the button below is clicked, but the api label captures "41" now, so the
        // button text stays "...with id:41".
        var meetingId = "41"
        val api = "inmemory virtualMeetingGet" + " with id:$meetingId"

        var b = Button(requireAppContext()).apply {
            text = api
            setOnClickListener {
                launch {
                    // The measured span covers the whole suspending call, including any time the
                    // coroutine spends suspended, so it is wall time, not CPU time.
                    val nanoTime = System.nanoTime()
                    val virtualMeeting = repoInMemory.getVirtualMeeting(meetingId)
                    val endNanoTime = System.nanoTime()
                    val nanos = endNanoTime - nanoTime
                    val msg = "$api result:$virtualMeeting, took $nanos ns"
                    log(msg)
                    Toast.makeText(requireAppContext(), msg, Toast.LENGTH_SHORT).show()
                }
            }
        }
        layout.addView(b)

        b = Button(requireAppContext())

        // Start is the moment the view is created; end adds 10 * 60_000 ms, so for a start at
        // 12:00:00 the end is 12:10:00.
        var meetingStartTime = Date()
        var meetingEndTime = Date(meetingStartTime.time + 10 * 60_000)
        var meetingStartTimeFormatted = dateFormat.format(meetingStartTime)
        val attendees = ArrayList<Attendee>()
        (0..1).forEach {
            attendees.add(Attendee("AttendeeName_$it", "$it@$it.$it.com", "000$it", if (it % 3 == 0) AttendeeRole.ORGANIZER else AttendeeRole.ATTENDEE))
        }
        // Built once per onCreateView, so every press of the create button submits this same
        // object with the same times and target, and a new meeting is only made when the view is
        // recreated.
        val virtualMeeting = VirtualMeeting(
            null,
            username = username,
            title = "title $meetingStartTimeFormatted",
            location = "location $meetingStartTimeFormatted",
            company = "company $meetingStartTimeFormatted",
            description = "description $meetingStartTimeFormatted",
            autodialout = true,
            startTimeDate = meetingStartTime,
            stopTimeDate = meetingEndTime,
            null,
            attendees = attendees,
            callType = CallType.VIDEO_CONFERENCE,
            target = "${random.nextInt(8000) + 1000}"
        )

        val createApi = "inmemory virtualMeetingCreate"
        b.text = createApi
        b.setOnClickListener {
            launch {
                val nanoTime = System.nanoTime()
                // The result is only shown through its toString in the log and Toast; nothing here
                // keeps it or changes meetingId.
                val virtualMeetingCreate = repoInMemory.virtualMeetingCreate(virtualMeeting)
                val endNanoTime = System.nanoTime()
                val nanos = endNanoTime - nanoTime
                val msg = "$createApi result:$virtualMeetingCreate, took $nanos ns"
                log(msg)
                Toast.makeText(requireAppContext(), msg, Toast.LENGTH_SHORT).show()
            }
        }
        layout.addView(b)

        b = Button(requireAppContext())
        val listRangeApi = "inmemory virtualMeetingList 2-3"
        b.text = listRangeApi
        b.setOnClickListener {
            launch {
                val nanoTime = System.nanoTime()
                // Asks for meetings with the fixed arguments 2 and 3, matching the "2-3" label;
                // how they bound the list is decided by the repository.
                val list = repoInMemory.virtualMeetingList(2, 3)
                val endNanoTime = System.nanoTime()
                val nanos = endNanoTime - nanoTime
                val msg = "$listRangeApi result:$list, took $nanos ns"
                log(msg)
                Toast.makeText(requireAppContext(), msg, Toast.LENGTH_SHORT).show()
            }
        }
        layout.addView(b)

        b = Button(requireAppContext())
        val listAllApi = "inmemory virtualMeetingList all"
        b.text = listAllApi
        b.setOnClickListener {
            launch {
                val nanoTime = System.nanoTime()
                // The no-argument overload is shown as "all"; it is compared against the ranged
                // call above.
                val list = repoInMemory.virtualMeetingList()
                val endNanoTime = System.nanoTime()
                val nanos = endNanoTime - nanoTime
                val msg = "$listAllApi result:$list, took $nanos ns"
                log(msg)
                Toast.makeText(requireAppContext(), msg, Toast.LENGTH_SHORT).show()
            }
        }
        layout.addView(b)

        b = Button(requireAppContext())
        val formViewApi = "inmemory virtualMeetingFormView"
        b.text = formViewApi
        b.setOnClickListener {
            launch {
                val nanoTime = System.nanoTime()
                val virtualMeetingFormView = repoInMemory.virtualMeetingFormView()

                val endNanoTime = System.nanoTime()
                val nanos = endNanoTime - nanoTime
                val msg = "$formViewApi result:$virtualMeetingFormView, took $nanos ns"
                log(msg)
                Toast.makeText(requireAppContext(), msg, Toast.LENGTH_SHORT).show()
            }
        }
        layout.addView(b)

        // joinToString uses ", " by default, so the label reads "inmemory virtualMeetingDelete 41,
        // 42"; the list is captured by the click lambda below.
        var ids = listOf("41", "42")
        b = Button(requireAppContext())
        val deleteApi = "inmemory virtualMeetingDelete ${ids.joinToString()}"
        b.text = deleteApi
        b.setOnClickListener {
            launch {
                val nanoTime = System.nanoTime()
                val virtualMeetingDelete = repoInMemory.virtualMeetingDelete(ids)
                val endNanoTime = System.nanoTime()
                val nanos = endNanoTime - nanoTime
                val msg = "$deleteApi result:$virtualMeetingDelete, took $nanos ns"
                log(msg)
                Toast.makeText(requireAppContext(), msg, Toast.LENGTH_SHORT).show()
            }
        }
        layout.addView(b)

        b = Button(requireAppContext())
        b.text = "mFrsipContactProvider.onInit(requireContext)"
        b.setOnClickListener {

        }
        layout.addView(b)

        b = Button(requireAppContext())
        // Unlike the meeting buttons, the contact buttons neither time nor log their calls; they
        // only toast the result.
        val countApi = "mFrsipContactProvider.getCount()"
        b.text = countApi
        b.setOnClickListener {
            launch {
                // Any exception from the provider is caught here and its localized message
                // toasted, so a provider that is not ready shows a message instead of crashing the
                // screen.
                try {
                    val count = contactProvider.getCount()
                    Toast.makeText(
                        requireAppContext(),
                        "$countApi, count:$count",
                        Toast.LENGTH_LONG
                    ).show()
                } catch (autocomleteNotReadyException: Exception) {
                    Toast.makeText(
                        requireAppContext(),
                        autocomleteNotReadyException.localizedMessage,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        layout.addView(b)

        b = Button(requireAppContext())
        val contactsApi = "mFrsipContactProvider.getContacts()"
        b.text = contactsApi
        b.setOnClickListener {
            launch {
                try {
                    val contacts = contactProvider.getContacts()
                    Toast.makeText(requireAppContext(), "$contactsApi, count:${contacts.size}", Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    Toast.makeText(requireAppContext(), e.localizedMessage, Toast.LENGTH_LONG).show()
                }
            }
        }
        layout.addView(b)

        b = Button(requireAppContext())
        val contactsRangeApi = "mFrsipContactProvider.getContacts(2, 10)"
        b.text = contactsRangeApi
        b.setOnClickListener {
            launch {
                try {
                    // Fixed arguments 2 and 10; only the size of the returned list is reported.
                    val contacts = contactProvider.getContacts(2, 10)
                    Toast.makeText(requireAppContext(), "$contactsRangeApi, count:${contacts.size}", Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    Toast.makeText(requireAppContext(), e.localizedMessage, Toast.LENGTH_LONG).show()
                }
            }
        }
        layout.addView(b)

        // Runs a fresh contact search on every text change instead of waiting for a submit action.
        val etSearchContacts = EditText(requireAppContext()).apply {
            hint = "query mFrsipContactProvider"
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                // Each keystroke starts its own coroutine, so several searches may be in flight
                // while the user types.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    launch {
                        try {
                            // Order matters: the provider is initialised, then given the filter,
                            // then queried, so getContacts sees the term just typed; a null
                            // sequence becomes the empty string.
                            contactProvider.onInit()
                            contactProvider.searchFilter = s?.toString() ?: ""
                            val contacts = contactProvider.getContacts()
                            Toast.makeText(
                                requireAppContext(),
                                "term:$s, count:${contacts.size}",
                                Toast.LENGTH_LONG
                            ).show()
                        } catch (e: Exception) {
                            Toast.makeText(
                                requireAppContext(),
                                e.localizedMessage,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })
        }
        layout.addView(etSearchContacts)

        val scrollView = ScrollView(requireAppContext())
        // The column sits inside a ScrollView so the full set of buttons and the search field
        // stays reachable on short screens; the ScrollView, not the column, is the fragment's root
        // view.
        scrollView.addView(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        return scrollView
    }

}
