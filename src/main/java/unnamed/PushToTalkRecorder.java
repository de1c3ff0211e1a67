/*
 * Captures microphone audio on its own thread as mono 16-bit PCM and passes each full frame of
 * FRAME_SIZE samples to a listener. Other threads steer it with resumeRecording, pauseRecording
 * and stopRecording, which change the shared recording and running flags under this object's lock.
 * run loops through four steps: start the AudioRecord, read frames while recording, stop it, then
 * wait until resumed or stopped. Once running is false it releases the AudioRecord. recording
 * starts false, so no audio is delivered until resumeRecording is called.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.welsanor.pushtotalk.ptt.utils.MulticastPacket;
import com.welsanor.pushtotalk.ptt.utils.PacketBuilder;

import org.linphone.RootApplication;

public class PushToTalkRecorder extends Thread {

    /**
     * 160 samples per frame for G711u, 320 for any other default codec.
     */
    public static final int FRAME_SIZE = PacketBuilder.DEFAULT_CODEC_TYPE == MulticastPacket.CodecType.G711u ?
            160 : 320;

    public static final String TAG = PushToTalkRecorder.class.getSimpleName();

    public OnDataListener listener;
    public AudioRecord audioRecord;
    public volatile boolean recording = false;
    public volatile boolean running = true;
    /**
     * One buffer is reused for every read, so the listener gets this same array each time and the
     * next read overwrites it; a listener that keeps data must copy it.
     */
    public short[] buffer = new short[FRAME_SIZE];
    public Context context;

    @SuppressLint("MissingPermission")
    public PushToTalkRecorder(RootApplication context, int sampleRate, OnDataListener listener) {
        this.context = context;
        this.listener = listener;

        Logger2.debug("Initializing PushToTalk Recorder using %s sample rate", sampleRate);
        // The AudioRecord buffer is the platform minimum for the given rate, mono 16-bit.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        // A recorder that fails to initialize is only logged; construction still succeeds.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Logger2.debug("AudioRecord does not initialized properly");
        }
    }


    public synchronized boolean isRecording() {
        return recording;
    }


    /**
     * No notify here: the running thread sees recording false at its next loop check and then
     * waits on its own.
     */
    public synchronized void pauseRecording() {
        Logger2.debug("Pausing recorder");
        recording = false;
    }

    /**
     * Wakes the thread from its wait so that it starts the AudioRecord again.
     */
    public synchronized void resumeRecording() {
        recording = true;
        notify();
    }

    /**
     * Clearing recording ends the read loop and clearing running ends the outer loop; notify wakes
     * the thread if it is waiting, so it can reach release.
     */
    public synchronized void stopRecording() {
        pauseRecording();
        running = false;
        notify();
    }

    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        while (isRunning()) {
            // The AudioRecord is started only when hasPermission(context, 3) passes; a start
            // failure is printed and the loop carries on.
            if (PermissionChecker.hasPermission(context, 3)
                    && audioRecord != null) {
                try {
                    audioRecord.startRecording();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            while (isRecording()) {
                int result = audioRecord.read(buffer, 0, buffer.length);
                // Any negative result is logged by its error type and pauses the recorder, which
                // ends this read loop.
                if (result < 0) {
                    switch (result) {
                        case AudioRecord.ERROR:
                            Logger2.error("ERROR");
                            break;
                        case AudioRecord.ERROR_BAD_VALUE:
                            Logger2.error("ERROR_BAD_VALUE");
                            break;
                        case AudioRecord.ERROR_DEAD_OBJECT:
                            Logger2.error("ERROR_DEAD_OBJECT");
                            break;
                        case AudioRecord.ERROR_INVALID_OPERATION:
                            Logger2.error("ERROR_INVALID_OPERATION");
                            break;
                    }
                    pauseRecording();
                }
                // Only full frames reach the listener: a short read, such as 100 of 160 samples,
                // or an error code is dropped.
                if (result < buffer.length) {
                    continue;
                }
                listener.onData(buffer);
            }

            if (PermissionChecker.hasPermission(context, 3)) {
                try {
                    audioRecord.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // running and recording are rechecked under the lock, so a stop or resume issued just
            // before this point is not missed and the thread does not wait forever.
            synchronized (this) {
                try {
                    if (isRunning() && !recording) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Released only after the outer loop has ended, when no more reads can follow.
        if (audioRecord != null) {
            audioRecord.release();
        }
    }

    /**
     * Called on the recorder thread with the shared buffer described above.
     */
    public interface OnDataListener {
        void onData(short[] data);
    }
}
