/*
 * Shows voicemail rows in a RecyclerView and plays audio voicemails through one MediaPlayer shared
 * by every row, while video voicemails are handed to the view model as a file path. Playback state
 * lives in playingPosition and the holder field. A play tap rebinds the previous holder as normal,
 * adopts the tapped one and calls playAudio, which asks the view model for the file, then starts
 * the player and a 100 ms progress loop. onBindViewHolder reapplies the playing, video or normal
 * look, then colors, buttons and presence. While deleteEnabledData is true it hides the call and
 * delete buttons and stops playback.
 */
package com.welsanor.call.voicemail

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welsanor.call.R
import com.welsanor.frsiplibrary.custom.views.PresenceView
import com.welsanor.messaging.v2.view.RoundImageView2

import org.jetbrains.anko.sdk27.coroutines.onLongClick
import org.json.JSONObject
import java.io.IOException

import unnamed.Logger2
import unnamed.VoiceMailItem

/**
 * deleteEnabledData is read with !!, so its value must be set before any row is bound or clicked.
 */
class VoiceMailListAdapter(
    private val context: Context,
    private var voiceMails: List<VoiceMailItem>,
    private val viewModel: VoiceMailViewModel
) : RecyclerView.Adapter<VoiceMailListAdapter.VoiceMailViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * One player serves the whole list, so starting a row replaces whatever another row was
     * playing.
     */
    private val mediaPlayer = MediaPlayer()

    /**
     * Adapter position of the row the player belongs to, or -1 when none. playAudio sets it before
     * the file arrives.
     */
    private var playingPosition = -1

    /**
     * Shared by the play paths and resetPlayback, so the same instance can be posted and removed
     * again.
     */
    private var progressRunnable: PlaybackProgressRunnable? = PlaybackProgressRunnable()

    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter, so the
     * progress loop runs there.
     */
    private val handler = Handler()

    /**
     * Keyed by VoiceMailItem.contactId. Rows whose id is absent hide their presence view.
     */
    private var presenceMap = HashMap<String, JSONObject>()

    /** Default text color of the contact id, used to restore item texts */
    lateinit var oldColor: ColorStateList

    /**
     * The holder that last started playback or was bound at playingPosition. The progress loop,
     * pause and resetPlayback all act on it.
     */
    lateinit var holder: VoiceMailViewHolder

    /**
     * Refreshes the seek bar and current time every 100 ms while the player runs. Once the player
     * is paused or finished it stops reposting, so each play path must post it again.
     */
    inner class PlaybackProgressRunnable : Runnable {
        override fun run() {
            if (!::holder.isInitialized) return
            if (mediaPlayer.isPlaying) {
                // A recycled holder may now show another row, so it is only updated while it still
                // sits at playingPosition.
                if (holder.adapterPosition == playingPosition) {
                    // Progress is in milliseconds, matching seekBar.max, which is set from
                    // mediaPlayer.duration.
                    holder.seekBar.progress = mediaPlayer.currentPosition
                    holder.currentTimeText.text =
                        formatTime(mediaPlayer.currentPosition / 1000)
                }
                handler.postDelayed(this, 100)
            }
        }
    }

    /**
     * Treats its argument as seconds, whatever the name says. 125 gives 02:05 and 0 gives 00:00.
     * Hours are dropped, so 3725 also gives 02:05.
     */
    private fun formatTime(ms: Int): String {
        val totalSeconds = ms % 3600
        val minutes = totalSeconds / 60
        val seconds = ms % 60

        return String.format("%02d:%02d", minutes, seconds)
    }

    /**
     * Does not stop the player itself. Callers that need silence call stop() first, or rely on
     * playback having completed.
     */
    private fun resetPlayback() {
        if (::holder.isInitialized) bindNormalItem(holder)
        progressRunnable?.let { handler.removeCallbacks(it) }
        playingPosition = -1
    }

    /**
     * The read/unread colors further down run after the when, so they override the text colors set
     * by the bind helpers.
     */
    override fun onBindViewHolder(holder: VoiceMailViewHolder, position: Int) {
        val item = voiceMails[position]

        when {
            position == playingPosition -> {
                // Rebinding can hand the playing row a different holder, so the field is moved to
                // it before it is styled.
                this.holder = holder
                bindPlayingItem()
            }
            // Video items get the video player layout instead of the audio controls.
            item.isVideo -> bindUnreadItem(holder)
            else -> bindNormalItem(holder)
        }

        Logger2.log("voiceMails[%s] = %s", position, item.name)

        holder.contactName.text = item.name
        holder.contactIdText.text = item.number
        holder.dateText.text = item.date
        holder.lengthText.text = formatTime(item.duration.toInt())
        holder.totalTimeText.text = formatTime(item.duration.toInt())
        holder.videoTimeTotalText.text = formatTime(item.duration.toInt())
        holder.selectedCheckBox.isChecked = item.isSelected

        // The checkbox only shows in delete mode, and its state mirrors item.isSelected.
        holder.selectedCheckBox.visibility = if (viewModel.deleteEnabledData.value!!) View.VISIBLE else View.GONE

        if (item.isRead) {
            holder.unreadIcon.visibility = View.GONE
            holder.contactName.setTextColor(oldColor)
            holder.dateText.setTextColor(oldColor)
            holder.lengthText.setTextColor(oldColor)
            holder.totalTimeText.setTextColor(oldColor)
            holder.contactIdText.setTextColor(oldColor)
        } else {
            holder.unreadIcon.visibility = View.VISIBLE
            holder.contactName.setTextColor(Color.RED)
            holder.dateText.setTextColor(Color.RED)
            holder.lengthText.setTextColor(Color.RED)
            holder.totalTimeText.setTextColor(Color.RED)
            holder.contactIdText.setTextColor(Color.RED)
        }

        // In delete mode every bind stops the player and clears playingPosition, so entering that
        // mode ends any playback.
        if(viewModel.deleteEnabledData.value!!){
            holder.audioCallButton.visibility=View.GONE
            holder.deleteButton.visibility=View.GONE
            mediaPlayer.stop()
            resetPlayback()
        } else {
            holder.audioCallButton.visibility=View.VISIBLE
            holder.deleteButton.visibility=View.VISIBLE
        }

        if (!presenceMap.containsKey(item.contactId)) {
            holder.userPresence.visibility=View.GONE
        }else {
            holder.userPresence.visibility=View.VISIBLE
            // A missing "state" key falls back to 1.
            val presenceInfo = presenceMap[item.contactId]
            presenceInfo?.let {
                holder.userPresence.setStatus(
                    it.optInt("state", 1),
                    "", false, true)
            }
        }
        viewModel.loadAvatar(holder.userImage, item.number, false, R.drawable.img_placeholder)


    }

    /**
     * Takes no holder argument and styles the holder field, so that field must already point at
     * the playing row.
     */
    private fun bindPlayingItem() {
        holder.layoutParent.setBackgroundColor(
            context.resources.getColor(R.color.vm_item_background_playing)
        )

        holder.unreadIcon.visibility = View.GONE
        holder.contactName.setTextColor(Color.BLACK)
        holder.dateText.setTextColor(oldColor)
        holder.totalTimeText.setTextColor(oldColor)
        holder.contactIdText.setTextColor(oldColor)

        // Max and progress are both in milliseconds, so dragging the bar maps straight to seekTo.
        holder.seekBar.max = mediaPlayer.duration
        holder.seekBar.progress = mediaPlayer.currentPosition
        holder.seekBar.isEnabled = true

        if (mediaPlayer.isPlaying) {
            holder.playPauseIcon.setImageResource(R.drawable.ic_pause)
            holder.audioPlayerLayout.visibility = View.VISIBLE
        } else {
            holder.playPauseIcon.setImageResource(R.drawable.ic_play)
        }

        holder.playPauseIcon.visibility = if (!viewModel.deleteEnabledData.value!!) View.VISIBLE else View.GONE
    }

    /**
     * Used for video items. It hides the audio controls and shows the video layout unless delete
     * mode is on.
     */
    fun bindUnreadItem(holder: VoiceMailViewHolder) {
        holder.layoutParent.setBackgroundColor(
            context.resources.getColor(R.color.vm_item_background)
        )
        holder.videoTimeTotalText.setTextColor(oldColor)
        holder.audioPlayerLayout.visibility = View.GONE
        holder.videoPlayerLayout.visibility=if (!viewModel.deleteEnabledData.value!!) View.VISIBLE else View.GONE
    }

    /**
     * Returns a row to its idle look, with progress at 0, the bar disabled and the play icon
     * showing. It is also used to unstyle the previous playing holder.
     */
    fun bindNormalItem(holder: VoiceMailViewHolder) {
        holder.layoutParent.setBackgroundColor(
            context.resources.getColor(R.color.vm_item_background)
        )
        holder.seekBar.progress = 0
        holder.seekBar.isEnabled = false
        holder.currentTimeText.text = formatTime(0)

        holder.playPauseIcon.setImageResource(R.drawable.ic_play)
        holder.audioPlayerLayout.visibility=if (!viewModel.deleteEnabledData.value!!) View.VISIBLE else View.GONE
        holder.videoPlayerLayout.visibility = View.GONE

        holder.playPauseIcon.visibility = if (!viewModel.deleteEnabledData.value!!) View.VISIBLE else View.GONE
    }

    override fun getItemCount(): Int {
        return voiceMails.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoiceMailViewHolder {
        val view = inflater.inflate(R.layout.voicemail_list_item, parent, false)
        return VoiceMailViewHolder(view)
    }

    /**
     * All listeners are set once per holder here and read holder.adapterPosition at click time, so
     * they follow the row the holder currently shows.
     */
    inner class VoiceMailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layoutParent: RelativeLayout = itemView.findViewById(R.id.layoutParent)

        val contactName: TextView = itemView.findViewById(R.id.contact_name)
        val contactIdText: TextView = itemView.findViewById(R.id.tv_contact_id)
        val lengthText: TextView = itemView.findViewById(R.id.tv_length)
        val dateText: TextView = itemView.findViewById(R.id.tv_date)
        val playPauseIcon: ImageView = itemView.findViewById(R.id.iv_play_pause)
        val unreadIcon: ImageView = itemView.findViewById(R.id.iv_unread)
        val currentTimeText: TextView = itemView.findViewById(R.id.tv_time_current)
        val totalTimeText: TextView = itemView.findViewById(R.id.tv_time_total)
        val audioPlayerLayout: RelativeLayout = itemView.findViewById(R.id.rl_audio_player)
        val videoPlayerLayout: RelativeLayout = itemView.findViewById(R.id.rl_video_player)
        val videoIcon: ImageView = itemView.findViewById(R.id.video_icon)
        val videoTimeTotalText: TextView = itemView.findViewById(R.id.tv_video_time_total)
        val selectedCheckBox: CheckBox = itemView.findViewById(R.id.cb_selected)
        val userImage:RoundImageView2=itemView.findViewById(R.id.userImage)
        val userPresence: PresenceView =itemView.findViewById(R.id.userPresence)
        val audioCallButton :ImageButton=itemView.findViewById(R.id.audio_call)
        val deleteButton:ImageButton=itemView.findViewById(R.id.delete)


        val seekBar: SeekBar = itemView.findViewById(R.id.sb_play)

        init {
            val holder = this
            playPauseIcon.setOnClickListener {
                Logger2.log(" playPause Button clicked for position %s", holder.adapterPosition)
                val i = holder.adapterPosition

                // A tap on the playing row toggles pause and resume. A tap on any other row moves
                // playback to that row.
                if (i == playingPosition) {
                    if (mediaPlayer.isPlaying) {
                        mediaPlayer.pause()
                        this@VoiceMailListAdapter.holder.playPauseIcon.setImageResource(R.drawable.ic_play)
                    } else {
                        mediaPlayer.start()
                        // Resuming must restart the progress loop, since it stops itself while
                        // paused.
                        progressRunnable?.let { handler.postDelayed(it, 100) }
                        bindPlayingItem()
                    }
                } else {
                    // The old holder is unstyled before the field is overwritten, or it would keep
                    // its playing look.
                    if (this@VoiceMailListAdapter::holder.isInitialized) bindNormalItem(this@VoiceMailListAdapter.holder)
                    this@VoiceMailListAdapter.holder = holder
                    playAudio(i)
                }
            }

            // Plays the video voicemail
            videoIcon.setOnClickListener {
                this@VoiceMailListAdapter.playVideo(holder.adapterPosition)
            }

            // Plays the video voicemail
            videoPlayerLayout.setOnClickListener {
                this@VoiceMailListAdapter.playVideo(holder.adapterPosition)
            }

            // Outside delete mode a plain tap does nothing here.
            layoutParent.setOnClickListener {
                Logger2.log("parentView onClick : %s",holder.adapterPosition)
                var isEnabled=viewModel.deleteEnabledData.value!!
                if (isEnabled){
                    Logger2.log("editMode True")
                    viewModel.toggleVoiceMailSelection(holder.adapterPosition)
                    this@VoiceMailListAdapter.notifyItemChanged(holder.adapterPosition)
                }
            }

            // A long press outside delete mode toggles the pressed row's selection.
            layoutParent.onLongClick {
                Logger2.log("parentView onLongClick : %s",adapterPosition)
                var isEnabled=this@VoiceMailListAdapter.viewModel.deleteEnabledData.value!!
                if (!isEnabled){
                    Logger2.log("editMode False")
                    viewModel.toggleVoiceMailSelection(adapterPosition)
                }
            }

            selectedCheckBox.setOnClickListener {
                Logger2.log("cbSelected change : %s",holder.adapterPosition)
                viewModel.toggleVoiceMailSelection(holder.adapterPosition)
                this@VoiceMailListAdapter.notifyItemChanged(holder.adapterPosition)
            }



            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Only drags by the user seek. Updates made by the progress loop also fire
                    // this callback with fromUser false.
                    if (fromUser) {
                        mediaPlayer.seekTo(progress)
                        currentTimeText.text =
                            formatTime(mediaPlayer.currentPosition / 1000)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    // no-op
                }

                // Seeks once more on release, but only if playback is running.
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    if (mediaPlayer.isPlaying && seekBar != null) mediaPlayer.seekTo(seekBar.progress)
                }
            })

            // Called when mediaPlayer has completed playing
            mediaPlayer.setOnCompletionListener {
                Logger2.log(" mediaPlayer completed %s", playingPosition)
                resetPlayback()
            }

            // Each new holder overwrites this with its own contact id colors, so the value always
            // comes from the layout's default.
            this@VoiceMailListAdapter.oldColor = contactIdText.textColors

            audioCallButton.setOnClickListener {
                viewModel.startAudioCall(holder.adapterPosition)
            }

            deleteButton.setOnClickListener {
                // Playback is unstyled and the position cleared, but the player is not stopped
                // here.
                viewModel.selectForDeletion(holder.adapterPosition)
                resetPlayback()
            }
        }
    }

    /**
     * Only passes the path to the view model. Failures are just logged.
     */
    fun playVideo(position:Int){
        viewModel.playVoiceMail(position, object : VoiceMailViewModel.ResponseCallback{
            override fun onSuccess(data: String) {
                Logger2.log(" Playing Video From Path : $data")
                viewModel.setFilePath(data)
            }

            override fun onError(errorMsg: String) {
                Logger2.log("Video Failure From Path")
                Logger2.log(errorMsg)
            }
        })
    }

    fun playAudio(position:Int){
        try {
            // Set before the asynchronous request, so a rebind while the file loads already styles
            // this row as playing. On onError it stays set.
            playingPosition = position
            viewModel.playVoiceMail(position, object : VoiceMailViewModel.ResponseCallback {
                override fun onSuccess(data: String) {
                    Logger2.log(" Playing Audio From Path")
                    try {
                    mediaPlayer.apply {
                        // reset() clears any earlier source, so setDataSource can be called on the
                        // shared player again.
                        reset()
                        setDataSource(data)
                        // prepare() is synchronous, so duration is valid on the next line.
                        prepare()
                        holder.seekBar.max = this.duration
                        start()
                        progressRunnable?.let { handler.postDelayed(it, 100) }
                    }
                    Logger2.log(" Playing Audio From Path")
                    bindPlayingItem()
                    } catch (e: IOException) {
                        Logger2.logError(e.toString())
                        // Returns the row to its idle look and clears playingPosition after a file
                        // that cannot be read.
                        resetPlayback()
                    } catch (e: IllegalStateException) {
                        // The list was left while the file downloaded, and release() freed the player.
                    }
                }

                override fun onError(errorMsg: String) {
                    Logger2.log("Audio Failure From Path")
                    Logger2.log(errorMsg)
                }
            })
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            // Logs the text of Unit, not the exception; the details come only from
            // printStackTrace.
            Logger2.logError(Unit.toString())
        }
    }

    /**
     * Stops the progress updates and frees the player; the fragment calls it when its list view
     * is destroyed, and the next view builds a new adapter.
     */
    fun release() {
        // Removing the pending callback first keeps the loop from touching a released player.
        progressRunnable?.let { handler.removeCallbacks(it) }
        mediaPlayer.release()
    }

    /**
     * Unlike resetPlayback, this leaves the row styling, the player and the progress loop
     * untouched.
     */
    fun clearPlayingPosition(){
        playingPosition=-1
    }

    /**
     * Keeps a reference to the given map and rebinds every row. On null, the previous map stays.
     */
    fun setPresenceMap(presenceModel: HashMap<String, JSONObject>?) {
        if (presenceModel != null) {
            this.presenceMap = presenceModel
            this.notifyDataSetChanged()
        } else {
            Logger2.logError("Presence Null")
        }
    }

    /**
     * playingPosition is not adjusted, so after this call it indexes the new list.
     */
    fun updateVoiceMails(newVoiceMails: List<VoiceMailItem>) {
        voiceMails = newVoiceMails
        notifyDataSetChanged()
    }
}
