/*
 * Hosts a TabLayout whose tabs are built and handled by NotifyViewModel. onCreate inflates the
 * layout, resolves the view model and tab layout, then styles the tabs and registers a listener.
 * Each tab selection clears the search, then passes the tab to the view model together with this
 * activity.
 */
package com.welsanor.call.parking.notify

import android.os.Bundle
import android.os.PersistableBundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.welsanor.call.R
import com.welsanor.contacts.R.color
import com.google.android.material.tabs.TabLayout
import androidx.core.content.ContextCompat

class NotifyActivity : AppCompatActivity() {

    private lateinit var viewModel: NotifyViewModel
    private lateinit var tabLayout: TabLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_notify)

        // Must run before setupTabs, which reads both lateinit fields; the reverse order throws
        // UninitializedPropertyAccessException.
        initViews()
        setupTabs()

        viewModel.searchQuery.observe(this) { }
    }

    private fun initViews() {
        viewModel = ViewModelProvider(this).get(NotifyViewModel::class.java)
        tabLayout = findViewById(R.id.tabLayout)
    }

    fun setupTabs() {
        // Unselected tabs get colorPrimaryLight text, while the selected tab's text and the
        // indicator get colorPrimary.
        tabLayout.setTabTextColors(
            ContextCompat.getColor(this, color.colorPrimaryLight),
            ContextCompat.getColor(this, color.colorPrimary)
        )
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, color.colorPrimary))

        viewModel.setupTabs(tabLayout)

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The search is cleared before onTabSelected runs, so the view model handles the
                // new tab without the earlier query.
                viewModel.clearSearch()
                viewModel.onTabSelected(this@NotifyActivity, tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    companion object
}
