package com.welsanor.settings.pickupgroup

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.settings.network.http.PickupNeighbourFetcher
import unnamed.PickupNeighbour
import welsanor.com.root.R

/**
 * Lists the members of the user's call pickup group, as the settings server gives them, and lets
 * the user choose which of them get a pickup button on the dialer. The choice is stored at once
 * (PickupNeighbour.save); members stored before stay chosen.
 */
class PickupGroupSelectionActivity : AppCompatActivity() {

    private lateinit var listView: ListView
    private var neighbours: List<PickupNeighbour> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.title_pickup_group_setting)
        listView = ListView(this)
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        setContentView(listView)
        listView.setOnItemClickListener { _, _, _, _ -> saveSelection() }

        PickupNeighbourFetcher.INSTANCE.fetchPickupNeighbours(this, Profile.getUsername(this),
            object : PickupNeighbourFetcher.PickupNeighbourListener {
                override fun onNeighbours(neighbours: List<PickupNeighbour>) {
                    showNeighbours(neighbours)
                }

                override fun onFailure(error: String) {
                    Toast.makeText(this@PickupGroupSelectionActivity, error, Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun showNeighbours(group: List<PickupNeighbour>) {
        neighbours = group
        val chosen = PickupNeighbour.load(this).map { it.extension }.toSet()
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice,
            group.map { "${it.name} (${it.extension})" })
        group.forEachIndexed { index, neighbour -> listView.setItemChecked(index, neighbour.extension in chosen) }
    }

    private fun saveSelection() {
        val checked = listView.checkedItemPositions
        PickupNeighbour.save(this, neighbours.filterIndexed { index, _ -> checked.get(index, false) })
    }
}
