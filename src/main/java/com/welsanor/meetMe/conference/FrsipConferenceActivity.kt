/*
 * Hosts a conference list. onCreate sets up the toolbar with an up arrow and then calls
 * showConferenceFragment. That method gets the list fragment from the subclass, wires a new
 * ConferencePresenter to it with this activity as selection listener, and places it in
 * flContainer. When a number is selected, onNumberSelected opens the subclass's details activity
 * with that number.
 */
package com.welsanor.meetMe.conference

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.welsanor.meetMe.R
import com.welsanor.meetMe.conference.details.FrsipConferenceDetailsActivity
import unnamed.ConferenceListFragment

abstract class FrsipConferenceActivity : AppCompatActivity(), ConferencePresenter.ConferenceSelectionListener {

    lateinit var presenter: ConferencePresenter

    abstract val detailsActivityClass: Class<out FrsipConferenceDetailsActivity>
    
    abstract fun createConferenceFragment(): ConferenceListFragment

    fun showConferenceFragment() {
        val conferenceFragment = createConferenceFragment()
        // The presenter is rebuilt along with the fragment, so each call replaces both and the
        // presenter always drives the fragment being shown.
        presenter = ConferencePresenter(this, conferenceFragment, this)
        supportFragmentManager.beginTransaction().also { fragmentTransaction ->
            fragmentTransaction.replace(R.id.flContainer, conferenceFragment)
            fragmentTransaction.commit()
        }
    }

    override fun onNumberSelected(number: String?) {
        val contactDetailsIntent = Intent(this, detailsActivityClass)
        // A null number is passed as is; the details screen reads a missing extra as an empty
        // number.
        contactDetailsIntent.putExtra(FrsipConferenceDetailsActivity.CONFERENCE_NUMBER, number)
        startActivity(contactDetailsIntent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conference)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        showConferenceFragment()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

}
