/*
 * Records a voice message while the record button is held. A touch listener calls start on press,
 * stop with sending on release and stop without sending on cancel. start creates the
 * MediaRecorder, output file and start time, shows the timer and hint, and begins a one-second
 * tick on the main looper. stop clears that state, always tells the listener it stopped, and then
 * either passes the file path on or deletes the file.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.Activity
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.welsanor.messaging.R
import java.io.File
import java.util.Locale

/**
 * Voice messages by press and hold: pressing the record button starts recording (the timer and the
 * "release to send" hint show), releasing it stops and hands the file over; a recording shorter
 * than a second, or one that could not be made, is dropped.
 */
class AudioRecorder(
    private val activity: Activity,
    private val recordButton: View,
    private val timerView: TextView,
    private val instructionView: TextView
) {

    interface Listener {
        fun onRecordingStarted()
        fun onRecordingStopped()
        fun onAudioRecorded(path: String?)
    }

    private var listener: Listener? = null
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startTime = 0L
    /**
     * The main looper keeps every tick on the UI thread, where the timer view may be updated.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            // Elapsed whole seconds since start; for example, 75 s formats as "01:15".
            val seconds = (System.currentTimeMillis() - startTime) / 1000
            timerView.text = String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60)
            // The tick reposts itself every second until stop removes it.
            handler.postDelayed(this, 1000)
        }
    }

    init {
        // Both views stay hidden until a recording has actually started.
        timerView.visibility = View.GONE
        instructionView.visibility = View.GONE
        bindTouch()
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun bindTouch() {
        recordButton.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> start()
                MotionEvent.ACTION_UP -> stop(true)
                MotionEvent.ACTION_CANCEL -> stop(false)
            }
            // Consuming every event, including the down, keeps the up or cancel coming to this
            // listener.
            true
        }
    }

    private fun start() {
        // A second press while recording is ignored, so only one recorder exists at a time.
        if (recorder != null) return
        // The millisecond timestamp gives each recording its own file name.
        val output = File(FileUtils.getAudioDirectory(), "audio_" + System.currentTimeMillis() + ".m4a")
        output.parentFile?.mkdirs()
        val mediaRecorder = MediaRecorder()
        try {
            // MediaRecorder requires this order: source, format, encoder, output file, then
            // prepare before start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(output.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (e: Exception) {
            // After a failure nothing is stored, so no timer shows and the later release finds no
            // recorder and returns.
            Logger2.error(e)
            mediaRecorder.release()
            return
        }
        // State is set only after start succeeded, which stop relies on.
        recorder = mediaRecorder
        file = output
        startTime = System.currentTimeMillis()
        timerView.visibility = View.VISIBLE
        instructionView.visibility = View.VISIBLE
        instructionView.text = activity.getString(R.string.audio_recording_release_to_send)
        handler.post(tick)
        listener?.onRecordingStarted()
    }

    private fun stop(send: Boolean) {
        val mediaRecorder = recorder ?: return
        // Cleared first so a repeated up or cancel returns at the line above.
        recorder = null
        handler.removeCallbacks(tick)
        timerView.visibility = View.GONE
        instructionView.visibility = View.GONE
        var recorded = true
        try {
            // If stop throws, the recording is treated as not made and the file is deleted below.
            mediaRecorder.stop()
        } catch (e: RuntimeException) {
            // stop() throws when nothing was recorded yet
            recorded = false
        } finally {
            mediaRecorder.release()
        }
        // Sent in every case, including when the recording is then dropped.
        listener?.onRecordingStopped()
        val output = file
        file = null
        // The recording needs send, a clean stop and at least 1000 ms; for example, a release
        // after 800 ms deletes the file, and one after 1200 ms passes its path on.
        if (send && recorded && output != null && System.currentTimeMillis() - startTime >= 1000) {
            listener?.onAudioRecorded(output.absolutePath)
        } else {
            output?.delete()
        }
    }
}
