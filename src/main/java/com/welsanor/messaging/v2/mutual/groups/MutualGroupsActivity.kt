/*
 * Shows the groups one user shares, as a list. onCreate builds the list and its view model, then
 * sets up the toolbar. It passes the USER_ID extra to the view model and observes the groups
 * LiveData, and each non-null list it emits goes to the adapter.
 */
package com.welsanor.messaging.v2.mutual.groups

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.activity.IMBaseActivity
import unnamed.DividerItemDecoration
import unnamed.Logger2

class MutualGroupsActivity : IMBaseActivity(){

    companion object {}

    lateinit var mToolbar: Toolbar
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: MutualGroupsAdapter
    lateinit var viewModel: MutualGroupsViewModel

    override fun getThemeColor(): Int {
        return R.color.colorPrimaryDark
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mutual_groups)
        // setupRecyclerView must run first because it creates viewModel. Without it, the
        // selectUser and observe calls below would reach an uninitialized lateinit and throw.
        setupRecyclerView()
        setupToolbar()
        if (intent.hasExtra("USER_ID")) {
            val userId = intent.getLongExtra("USER_ID", 0)
            // A missing or zero extra leaves no user selected, since 0 is both the default and a
            // rejected id.
            if (userId != 0L)
                viewModel.selectUser(userId)
        }
        viewModel.groups.observe(this) {
            Logger2.d("observe groups %s", it)
            it?.let { adapter.setGroups(it) }
        }
    }

    private fun setupToolbar() {
        mToolbar = findViewById(R.id.mutual_group_toolbar)
        setupToolbar(mToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.mutual_groups)
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.mutual_groups_list)
        viewModel = MutualGroupsViewModel(this)
        adapter = MutualGroupsAdapter(this, viewModel)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration()
    }

    /**
     * Adds a divider only when the layout manager is a LinearLayoutManager, so it must be called
     * after layoutManager is set.
     */
    fun RecyclerView.addItemDecoration() {
        if (layoutManager is LinearLayoutManager) {
            addItemDecoration(DividerItemDecoration(context))
        }
    }
}
