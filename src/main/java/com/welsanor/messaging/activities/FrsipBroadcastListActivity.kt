/*
 * Hosts a FrsipBroadcastListFragment under a toolbar with up navigation and a broadcast menu
 * action. When the action is chosen, it collects the ids of the groups selected in the fragment.
 * If there is at least one, it starts the broadcast activity chosen by the subclass, passing the
 * ids as "broadcastGroups" with isBroadcasting set to true, then finishes itself. Subclasses only
 * decide which activity class is launched.
 */
package com.welsanor.messaging.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.welsanor.messaging.R
import com.welsanor.messaging.fragments.FrsipBroadcastListFragment
import com.welsanor.messaging.v2.message.list.BroadcastMessageListAcitivity

abstract class FrsipBroadcastListActivity : AppCompatActivity() {

    lateinit var fragmentBroadcastList: FrsipBroadcastListFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_broadcast_list)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Clears the title shown in the toolbar.
        title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The fragment is looked up in the layout just inflated, so activity_broadcast_list must
        // declare it under fBroadcastList; the cast throws otherwise.
        fragmentBroadcastList = supportFragmentManager
            .findFragmentById(R.id.fBroadcastList) as FrsipBroadcastListFragment
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_broadcast_list, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        } else if (item.itemId == R.id.action_broadcast) {
            val selectedGroups = ArrayList<String>()
            if (fragmentBroadcastList.selectedGroups.isNotEmpty()) {
                fragmentBroadcastList.selectedGroups.mapTo(selectedGroups) { it.id }
            }
            // With nothing selected, the tap does nothing and this screen stays open.
            if (selectedGroups.size > 0) {
                val intent = Intent(this, getBroadcastActivityClass())
                intent.putStringArrayListExtra("broadcastGroups", selectedGroups)
                intent.putExtra("isBroadcasting", true)
                startActivity(intent)
                finish()
            }
        }
        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item)
    }

    abstract fun getBroadcastActivityClass(): Class<out BroadcastMessageListAcitivity>
}
