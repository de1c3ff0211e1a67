/*
 * The adapter holds the greeting list and a single MediaPlayer shared by every row. Binding sets
 * only text and button visibility. The click handlers in the view holder read the row's current
 * position and hand the work to the view model. Play asks downloadGreeting for a local path and
 * starts it in play on success, while upload and delete only set a greeting type on the view
 * model. Only one greeting plays at a time, because play releases the previous player before it
 * creates the next one.
 */
package com.welsanor.call.voicemail

import android.content.Context
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.call.R
import com.welsanor.call.voicemail.data.GreetingType
import java.io.IOException
import unnamed.GreetingItem
import unnamed.Logger2

/**
 * One row per greeting type: play the server's recording, upload a new one (the activity picks the
 * file when the view model's greeting type changes), or delete it (the fragment asks first when
 * the selected type changes).
 */
class GreetingsAdapter(
    private val context: Context,
    private var greetings: List<GreetingItem>,
    private val viewModel: GreetingsViewModel
) : RecyclerView.Adapter<GreetingsAdapter.GreetingViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * This holds the player of the greeting now playing, or null. It is replaced on each play and
     * cleared when its track completes or fails.
     */
    private var mediaPlayer: MediaPlayer? = null

    /** Replaces the rows with a newly fetched list. */
    fun updateGreetings(items: List<GreetingItem>) {
        greetings = items
        // The whole list is redrawn, because the new list is not compared with the old one.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = greetings.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GreetingViewHolder {
        return GreetingViewHolder(inflater.inflate(R.layout.greetings_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: GreetingViewHolder, position: Int) {
        val item = greetings[position]
        // Any type other than BUSY is labelled unavailable.
        holder.nameText.text = context.getString(
            if (item.type == GreetingType.BUSY) R.string.busy else R.string.unavailable)
        holder.statusText.text = if (item.isAvailable) item.fileName else context.getString(R.string.no_greeting)
        // Only a greeting the server holds can be played or deleted.
        holder.playButton.visibility = if (item.isAvailable) View.VISIBLE else View.GONE
        holder.deleteButton.visibility = if (item.isAvailable) View.VISIBLE else View.GONE
    }

    private fun play(path: String) {
        // Releasing the old player first stops any greeting still playing, so two never overlap.
        mediaPlayer?.release()
        val player = MediaPlayer()
        // The player is stored before preparing, so a failure below can match and clear it.
        mediaPlayer = player
        try {
            player.setDataSource(path)
            // The completion handler clears the field only while it still points at this player,
            // so a newer player started meanwhile is kept.
            player.setOnCompletionListener { it.release(); if (mediaPlayer == it) mediaPlayer = null }
            // prepare() is synchronous; an IOException from it or from setDataSource, for example
            // for an unreadable file, lands in the catch below.
            player.prepare()
            player.start()
        } catch (e: IOException) {
            player.release()
            if (mediaPlayer == player) mediaPlayer = null
            Logger2.error("Unable to play greeting %s", path)
            Toast.makeText(context, R.string.error_creating_player, Toast.LENGTH_SHORT).show()
        }
    }

    inner class GreetingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameText: TextView = itemView.findViewById(R.id.tv_greeting_name)
        val statusText: TextView = itemView.findViewById(R.id.tv_greeting_status)
        val playButton: ImageButton = itemView.findViewById(R.id.ib_greeting_play)
        val uploadButton: ImageButton = itemView.findViewById(R.id.ib_greeting_upload)
        val deleteButton: ImageButton = itemView.findViewById(R.id.ib_greeting_delete)

        init {
            playButton.setOnClickListener {
                // adapterPosition is NO_POSITION while the row is being removed or rebound, so the
                // click is ignored rather than indexing the list with it.
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                // play runs only on success; a failed download is just logged, with nothing shown
                // to the user.
                viewModel.downloadGreeting(position, object : GreetingsViewModel.GreetingCallback {
                    override fun onSuccess(path: String) {
                        play(path)
                    }

                    override fun onError(message: String) {
                        Logger2.error("Greeting download failed: %s", message)
                    }
                })
            }
            uploadButton.setOnClickListener {
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                // The current list is indexed at click time, so after updateGreetings the type is
                // the one of the row now shown.
                viewModel.changeGreetingType(greetings[position].type)
            }
            deleteButton.setOnClickListener {
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                // Like upload, this only sets a value on the view model; nothing is deleted here.
                viewModel.changeSelectedType(greetings[position].type)
            }
        }
    }
}
