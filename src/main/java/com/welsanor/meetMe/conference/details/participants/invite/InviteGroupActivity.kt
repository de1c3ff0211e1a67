/*
 * Lets the user pick one group from a list and hands it back to the calling screen as an activity
 * result. onCreate sets up the toolbar, then init binds the views and observes three streams on
 * InviteGroupViewModel. loading drives the refresh spinner, and groupsLiveData switches between
 * the list and a placeholder. selectedGroup ends the activity with RESULT_OK plus the group's id
 * and name extras. Pull-to-refresh asks the view model to reload, and the toolbar's up arrow ends
 * with RESULT_CANCELED.
 */
package com.welsanor.meetMe.conference.details.participants.invite

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.meetMe.R
import unnamed.GroupAdapter
import unnamed.Logger2

class InviteGroupActivity : AppCompatActivity() {
    /**
     * Built on first access through a factory that passes the Application to the constructor; the
     * provider returns the same instance after a configuration change, so the view model's initial
     * load is not repeated on rotation.
     */
    private val viewModel: InviteGroupViewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                InviteGroupViewModel(application) as T
        })[InviteGroupViewModel::class.java]
    }
    lateinit var recyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var placeHolder: LinearLayout
    private var adapter: GroupAdapter? = null
    lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before setupToolbar and init look up their views.
        setContentView(R.layout.activity_invite_group)
        setupToolbar()
        init()
    }

    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbar.setNavigationOnClickListener {
            // An empty Intent with the cancel code gives the caller no id or name extras.
            setResult(Activity.RESULT_CANCELED, Intent())
            finish()
        }
    }

    fun init() {
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                recyclerView.context,
                (recyclerView.layoutManager as LinearLayoutManager).orientation
            )
        )

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        placeHolder = findViewById(R.id.llPlaceHolder)

        viewModel.loading.observe(this) {
            swipeRefreshLayout.isRefreshing = it
        }

        swipeRefreshLayout.setOnRefreshListener {
            viewModel.loadGroups()
        }

        viewModel.groupsLiveData.observe(this) { groups ->
            Logger2.log("Groups list update")
            // A null or empty list hides the list and shows the placeholder; the adapter, if one
            // exists, is left untouched with its old rows.
            if (groups.isNullOrEmpty()) {
                recyclerView.visibility = View.GONE
                placeHolder.visibility = View.VISIBLE
            } else {
                recyclerView.visibility = View.VISIBLE
                placeHolder.visibility = View.GONE

                // The adapter is created once, on the first non-empty list, and is handed the view
                // model; later lists go through updateGroups on that same adapter.
                if (adapter == null) {
                    adapter = GroupAdapter(this, groups, viewModel)
                    recyclerView.adapter = adapter
                } else {
                    adapter?.updateGroups(groups)
                }
            }
        }
        viewModel.selectedGroup.observe(this) { group ->
            if (group != null && group.id.isNotEmpty()) {
                Logger2.log("select group finish")
                val intent = Intent()
                intent.putExtra("id", group.id)
                intent.putExtra("name", group.name)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }
}
