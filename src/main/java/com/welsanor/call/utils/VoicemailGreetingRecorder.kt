package com.welsanor.call.utils

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import org.jetbrains.anko.runOnUiThread
import unnamed.Logger2
import kotlin.concurrent.thread

class VoicemailGreetingRecorder(val context: Context) {
    companion object {
        /**
         * Samples per read, shared by all instances: 1024 shorts become 2048 bytes per loop pass.
         */
        var bufferSize = 1024
    }

    private var listener: Listener? = null
    private var audioRecord: AudioRecord? = null
    private var recording = false
    private var recordingJob: Thread? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Little-endian, low byte first: 0x1234 gives 0x34, 0x12. Each input sample is also zeroed
     * after copying.
     */
    fun shortsToBytes(value: ShortArray): ByteArray {
        val bytes = ByteArray(value.size * 2)
        for (i in value.indices) {
            bytes[2 * i] = (value[i].toInt() and 0xFF).toByte()
            bytes[2 * i + 1] = (value[i].toInt() shr 8).toByte()
            value[i] = 0
        }
        return bytes
    }

    fun startRecording(file: File) {
        val path = file.path
        Logger2.log("filePath : $path")
        Logger2.log("fileName : ${file.name}")
        // The 8000 Hz mono 16-bit PCM settings must match createWavHeader. 512 is the buffer size
        // in bytes, raised to the platform minimum when that is larger.
        audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                8000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(512, AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT))
        )

        // Start recording
        audioRecord!!.startRecording()
        // Set before the background thread starts so its loop runs.
        recording = true

        // Write the recorded audio into the file on a background thread
        recordingJob = thread(true) {
            writeAudioDataToFile(path)
        }
    }

    /**
     * Does nothing when no recorder is active.
     */
    fun stopRecording() {
        // Stop and release the recorder; a new one is created on the next start
        audioRecord?.also { record ->
            recording = false // Ends the loop in writeAudioDataToFile()
            record.stop()
            record.release()

            recordingJob = null
            audioRecord = null
        }
    }

    // Fill in the size fields of the WAV header.
    fun updateWavHeader(wav: ArrayList<Byte>) {
        // Size fields are little-endian, and wav must hold at least 44 bytes. Example: a 44-byte
        // header plus 2048 data bytes gives 2084 and 2048.
        val chunkSize = wav.size - 8
        val subChunkSize = wav.size - 44
        wav[4] = (chunkSize and 0xff).toByte()
        wav[5] = (chunkSize shr 8 and 0xff).toByte()
        wav[6] = (chunkSize shr 16 and 0xff).toByte()
        wav[7] = (chunkSize shr 24 and 0xff).toByte()

        wav[40] = (subChunkSize and 0xff).toByte()
        wav[41] = (subChunkSize shr 8 and 0xff).toByte()
        wav[42] = (subChunkSize shr 16 and 0xff).toByte()
        wav[43] = (subChunkSize shr 24 and 0xff).toByte()
    }
    /**
     * Fixed 44-byte header. The byte rate is 16000 (0x3E80) = 8000 × 1 × 2.
     */
    fun createWavHeader(): ByteArray {
        return byteArrayOf(
            'R'.toByte(), 'I'.toByte(), 'F'.toByte(), 'F'.toByte(),  //RIFF subchunk
            0x00, 0x00, 0x00, 0x00,                                  //ChunkSize (to be filled before writing to file)
            'W'.toByte(), 'A'.toByte(), 'V'.toByte(), 'E'.toByte(),  //WAVE subChunk
            'f'.toByte(), 'm'.toByte(), 't'.toByte(), ' '.toByte(),  //fmt subchunk
            0x10, 0x00, 0x00, 0x00,  //Subchunk1Size (16 for PCM)
            0x01, 0x00,              //AudioFormat (1 = PCM)
            0x01, 0x00,              //NumChannels (1)
            0x40, 0x1F, 0x00, 0x00,  //SampleRate (8000) signed
            0x80.toByte(), 0x3E, 0x00, 0x00,  //ByteRate = SampleRate * NumChannels * BitsPerSample/8
            0x02, 0x00,                       //BlockAlign = NumChannels * BitsPerSample/8
            0x10, 0x00,              //BitsPerSample = 16 signed
            'd'.toByte(), 'a'.toByte(), 't'.toByte(), 'a'.toByte(),  //data subchunk
            0x00, 0x00, 0x00, 0x00   //Subchunk2Size (to be filled before writing to file)
        )
    }

    /**
     * Buffers the whole recording in memory and writes the file once, after recording is cleared.
     */
    private fun writeAudioDataToFile(path: String) {
        Logger2.log("writeAudioDataToFile : $path")
        val shortAudioData = ShortArray(bufferSize)
        var outputStream: FileOutputStream?
        try { // Write the output audio in byte
            outputStream = FileOutputStream(path)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            // No file is written when the stream cannot be opened.
            outputStream = null
            context.runOnUiThread {
                e.message?.let { message -> listener?.onRecordingError(message) }
            }
            return
        }

        val wavOutList = ArrayList<Byte>()

        for (b in createWavHeader()) {
            wavOutList.add(b)
        }

        while (recording) { // Reading data from MIC into buffer
            audioRecord?.read(shortAudioData, 0, bufferSize)
            try { // Append the samples as bytes to the WAV data
                val audioBuffer = shortsToBytes(shortAudioData)
                audioBuffer.forEach { wavOutList.add(it) }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        // Update ChunkSize
        updateWavHeader(wavOutList)

        // Listener callbacks run on the UI thread. An error without a message is not reported.
        try { // Write and close the file, then notify the listener
            // write out the wav file
            outputStream?.use { it.write(wavOutList.toByteArray()) }
            Logger2.log("writeAudioDataToFile : completed")
            context.runOnUiThread {
                listener?.onRecordingSaved(path)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            context.runOnUiThread {
                e.message?.let { message -> listener?.onRecordingError(message) }
            }
        }
    }

    interface Listener {
        fun onRecordingSaved(path: String)
        fun onRecordingError(message: String)
    }
}
