/*
 * Tests the contacts tab of MainActivity after signing in against a REST backend: the listing, the
 * department filter chips, the generic column filter and the text a row shows while searching. The
 * tests wait on the list through names, which reads first names from the
 * PresenceContactListAdapter's data and returns an empty list until that adapter is attached. The
 * helpers in the companion object are also called by the picker and contact-card tests, so changes
 * to openContacts, names, row or chip reach those tests as well.
 */
package com.welsanor.contacts.refactor.main

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.welsanor.frsipacute.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.FragmentsAvailable
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.RestBackend
import testsupport.SignIn
import testsupport.TestFrsipAcuteApplication
import unnamed.PresenceContactListAdapter
import welsanor.com.root.R

/**
 * The contacts tab, signed in: the phonebook is listed; the department filter limits it to a department
 * the server's tree names, and a column filter lets the search match that column.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestFrsipAcuteApplication::class)
class ContactsFragmentTest {
    /**
     * A new backend for each test instance, closed in tearDown.
     */
    private val backend = RestBackend()

    @After
    fun tearDown() {
        SignIn.tearDown()
        backend.close()
    }

    @Test
    fun browseThenFilterByDepartmentAndByColumn() {
        val main = SignIn.throughLoginScreen(backend, "201", "4711")
        val list = openContacts(main)
        // Six is the full phonebook the backend serves.
        SignIn.idleUntil { names(list).size == 6 }
        // The names are sorted before the comparison, so the adapter's order does not matter.
        assertEquals(listOf("Alice", "Bob", "Carol", "Dave", "Erin", "Frank"), names(list).sorted())

        // The user filters once the screen's department fetch has come back and the list has settled.
        SignIn.idleUntil { backend.received.any { it.endsWith("v2/get/frsipacute/phonebook") } }
        // The test pumps the looper until a time has passed instead of sleeping, so main-thread
        // work keeps running during the one-second pause.
        val settled = System.currentTimeMillis() + 1000
        SignIn.idleUntil { System.currentTimeMillis() > settled }
        main.findViewById<View>(R.id.ivTreeFilter).performClick()
        // Two chips means the department tree has been read; the test then taps the chip whose
        // text matches.
        SignIn.idleUntil { main.findViewById<ChipGroup>(R.id.departmentChipGroup).childCount == 2 }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layoutTreeFilter).visibility)
        chip(main.findViewById(R.id.departmentChipGroup), "Support").performClick()
        // Two contacts belong to that department in the backend's data.
        SignIn.idleUntil { names(list).size == 2 }
        assertEquals(listOf("Carol", "Dave"), names(list).sorted())

        // Clearing the filters brings back the full list of six before the search.
        main.findViewById<View>(R.id.clearAllButton).performClick()
        SignIn.idleUntil { names(list).size == 6 }
        val search = main.findViewById<EditText>(R.id.editTextSearch)
        // With no column filter chosen this text matches nothing, so the list hides and the empty
        // placeholder shows.
        search.setText("Tokyo")
        SignIn.idleUntil { list.visibility == View.GONE }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.emptyPlaceHolder).visibility)
        main.findViewById<View>(R.id.ivGenericFilter).performClick()
        // Choosing the location column lets the same search text match one contact's location.
        chip(main.findViewById(R.id.layoutGenericFilter), main.getString(R.string.contact_view_location)).performClick()
        // Both conditions are needed: the list must be visible again and also filtered down to one
        // contact.
        SignIn.idleUntil { list.visibility == View.VISIBLE && names(list).size == 1 }
        assertEquals(listOf("Carol"), names(list))
    }

    @Test
    fun aSearchRowShowsWhatTheSearchMatched() {
        val main = SignIn.throughLoginScreen(backend, "201", "4711")
        val list = openContacts(main)
        SignIn.idleUntil { names(list).size == 6 }
        // Browsing, a row shows the contact's phone.
        assertEquals("Phone: 201", row(list, "Alice").findViewById<TextView>(R.id.textNumber).text.toString())

        // The same location-only search, first made without a column filter, hides the list.
        main.findViewById<EditText>(R.id.editTextSearch).setText("Tokyo")
        SignIn.idleUntil { list.visibility == View.GONE }
        main.findViewById<View>(R.id.ivGenericFilter).performClick()
        chip(main.findViewById(R.id.layoutGenericFilter), main.getString(R.string.contact_view_location)).performClick()
        SignIn.idleUntil { list.visibility == View.VISIBLE && names(list) == listOf("Carol") }
        main.findViewById<View>(R.id.ivGenericFilter).performClick()
        // Searching by location, the row names the location that matched.
        assertEquals("Tokyo", row(list, "Carol").findViewById<TextView>(R.id.textNickName).text.toString())
    }

    companion object {
        /** Taps the contacts tab and returns its list. */
        fun openContacts(main: MainActivity): RecyclerView {
            // The tab is found by its index in the tabs list, so reordering the tabs does not
            // break the lookup.
            main.tabLayout.getTabAt(main.tabs.indexOf(FragmentsAvailable.CONTACTS))!!.select()
            SignIn.idleUntil { main.findViewById<RecyclerView>(R.id.recyclerView) != null }
            return main.findViewById(R.id.recyclerView)
        }

        fun names(list: RecyclerView): List<String> =
            (list.adapter as? PresenceContactListAdapter)?.contacts?.map { it.firstName } ?: emptyList()

        /** The list's row of the contact with this first name, once laid out. */
        fun row(list: RecyclerView, firstName: String): View {
            // The index in the adapter's data is the adapter position that the holder lookup
            // expects.
            val position = names(list).indexOf(firstName)
            // Scrolling first makes the RecyclerView bind the row when it is off screen.
            list.scrollToPosition(position)
            SignIn.idleUntil { list.findViewHolderForAdapterPosition(position) != null }
            return list.findViewHolderForAdapterPosition(position)!!.itemView
        }

        /** The chip with the text among the group's descendants. */
        fun chip(group: View, text: String): Chip {
            val found = ArrayList<View>()
            // FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring
            // case, anywhere in the subtree; only Chips are kept, and first throws if none is
            // found.
            group.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
            return found.filterIsInstance<Chip>().first()
        }
    }
}
