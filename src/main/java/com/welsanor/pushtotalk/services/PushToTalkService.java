/*
 * Keeps one multicast membership in step with the application's current group. onStartCommand
 * reads call and network state from each start and leaves or rejoins the group to match. joinGroup
 * opens the socket and starts a receiver thread that filters packets and plays them. startTalk and
 * stopTalk frame the user's talk with an ALERT and an END packet, and the recorder's callback
 * sends TRANSMIT packets in between. The socket, builder, parser, group, talking, hasActiveCall
 * and dnd fields are shared between the main thread, the broadcast receivers and the receiver
 * thread.
 */
package com.welsanor.pushtotalk.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welsanor.call.LinphoneManager;
import com.welsanor.frsiplibrary.network.BmsAlarmAcknowledger;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.pushtotalk.ptt.utils.AudioDecoder;
import com.welsanor.pushtotalk.ptt.utils.MulticastPacket;
import com.welsanor.pushtotalk.ptt.utils.PacketBuilder;
import com.welsanor.pushtotalk.ptt.utils.PacketParser;

import org.linphone.RootApplication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

import welsanor.com.root.R;

import unnamed.AppUtils;
import unnamed.G711uEncoder;
import unnamed.Logger2;
import unnamed.NetworkManager;
import unnamed.PttAudioRoute;
import unnamed.PttGroup;
import unnamed.PushToTalkRecorder;

/**
 * The push-to-talk service. While the network is up it listens to the current group of the
 * application (its multicast address, on the interface that reaches the phone system) and plays
 * the audio of the group's packets; while the headset's button is held it records, encodes and
 * sends the user's talk to the group. Nothing is played or sent while a call is active or, for
 * received talk, while push-to-talk DND is on. The settings' switches reach it as local broadcasts
 * (DND, foreground, Bluetooth headset control). It also raises alarms: the alarm screen
 * (AlarmDummyActivity) binds to it for the alarm dialog and the looping alarm sound. When it is
 * destroyed it tells PushToTalkJobService that the job is done.
 */
public class PushToTalkService extends Service {

    /**
     * Read as an extra by onStartCommand; when a start lacks it, the last known value is kept.
     */
    public static final String HAS_ACTIVE_CALL = "com.welsanor.pushtotalk.services.RootPushToTalkService.HAS_ACTIVE_CALL";
    public static final String NETWORK_CONNECTED = "com.welsanor.pushtotalk.services.RootPushToTalkService.NETWORK_CONNECTED";
    public static final String NETWORK_DISCONNECTED = "com.welsanor.pushtotalk.services.RootPushToTalkService.NETWORK_DISCONNECTED";
    /**
     * Sent as a local broadcast at the end of onDestroy.
     */
    public static final String PTT_JOB_SERVICE_FINISHED = "com.welsanor.pushtotalk.services.PushToTalkJobService.PTT_JOB_SERVICE_FINISHED";
    /**
     * The only action settingsReceiver is registered for, in onCreate.
     */
    public static final String PUSH_TO_TALK_CHANGE_BROADCAST = "com.welsanor.frsiplibrary.setting.PUSH_TO_TALK_CHANGE_BROADCAST";
    public static final int FOREGROUND_ID = 998;

    /**
     * Hands the service instance itself to components bound in the same process, so they can call
     * its alarm methods directly.
     */
    public class LocalBinder extends Binder {
        public PushToTalkService getService() {
            return PushToTalkService.this;
        }
    }

    public final IBinder binder = new LocalBinder();
    public boolean hasActiveCall = false;
    /**
     * Starts true, so a first start without a network action can still join the group.
     */
    public boolean networkConnected = true;
    public MediaPlayer alertPlayer;
    public AlertDialog alarmDialog;
    public boolean dnd;
    /**
     * The group now joined, or null. onStartCommand compares it by reference with the
     * application's current group, so a different object for the same group also causes a leave
     * and rejoin.
     */
    public PttGroup group;
    /**
     * Null means no group is joined; send, startTalk and onStartCommand test this.
     */
    public MulticastSocket socket;
    public InetSocketAddress groupAddress;
    public PacketParser parser;
    public AudioTrack player;
    public PacketBuilder builder;
    public PushToTalkRecorder recorder;
    /**
     * Volatile because the receiver thread reads it to mute incoming audio while the user talks.
     */
    public volatile boolean talking;

    /** The settings' switches: DND, foreground and Bluetooth headset control. */
    public final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each extra is applied only when present, so one broadcast can change a single switch
            // and leave the others as they are.
            if (intent.hasExtra("FLAG_PUSH_TO_TALK_DND")) {
                dnd = intent.getBooleanExtra("FLAG_PUSH_TO_TALK_DND", false);
            }
            if (intent.hasExtra("FLAG_PUSH_TO_TALK_FOREGROUND")) {
                runInForeground(intent.getBooleanExtra("FLAG_PUSH_TO_TALK_FOREGROUND", false));
            }
            if (intent.hasExtra("FLAG_PUSH_TO_TALK_BLUETOOTH")) {
                setHeadsetControl(intent.getBooleanExtra("FLAG_PUSH_TO_TALK_BLUETOOTH", false));
            }
        }
    };

    /** The headset's button: held down it talks, let go it ends the talk. */
    public final BroadcastReceiver headsetButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the headset hook key counts, and repeats are ignored, so holding the button
            // does not restart the talk.
            if (key == null || key.getKeyCode() != KeyEvent.KEYCODE_HEADSETHOOK || key.getRepeatCount() > 0) {
                return;
            }
            if (key.getAction() == KeyEvent.ACTION_DOWN) {
                startTalk();
            } else if (key.getAction() == KeyEvent.ACTION_UP) {
                stopTalk();
            }
        }
    };
    /**
     * Records whether the media button receiver is registered, so setHeadsetControl registers and
     * unregisters it at most once each.
     */
    public boolean headsetControl;

    @Override
    public void onCreate() {
        super.onCreate();
        // Later DND changes arrive through settingsReceiver.
        dnd = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("preference_push_to_talk_dnd", false);
        LocalBroadcastManager.getInstance(this).registerReceiver(settingsReceiver,
                new IntentFilter(PUSH_TO_TALK_CHANGE_BROADCAST));
        if (AppUtils.isPushToTalkHeadsetControlled(this)) {
            // A start for a headset-controlled push arrives as a foreground start.
            runInForeground(true);
            setHeadsetControl(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The current value serves as the default, so starts that only report the network keep
            // the call state.
            hasActiveCall = intent.getBooleanExtra(HAS_ACTIVE_CALL, hasActiveCall);
            if (NETWORK_CONNECTED.equals(intent.getAction())) {
                networkConnected = true;
            } else if (NETWORK_DISCONNECTED.equals(intent.getAction())) {
                networkConnected = false;
            }
        }
        Logger2.debug("PushToTalkService: network %s, active call %s", networkConnected, hasActiveCall);
        // An active call ends the user's own talk at once; incoming audio is held back by the
        // filter in receive.
        if (hasActiveCall) {
            stopTalk();
        }
        PttGroup current = ((RootApplication) getApplication()).getCurrentGroup();
        // For example, with group A joined and B now current, leaveGroup closes A's socket and
        // nulls the group, and the next check joins B. If no group is current, only the leave
        // happens.
        if (!networkConnected || current != group) {
            leaveGroup();
        }
        // A current group without an address is never joined.
        if (networkConnected && socket == null && current != null && current.address != null) {
            joinGroup(current);
        }
        // After a system restart the intent is null, and the guard above keeps the fields
        // unchanged.
        return START_STICKY;
    }

    public void runInForeground(boolean on) {
        if (!on) {
            stopForeground(true);
            return;
        }
        // Creating a channel whose id already exists does not make a second one, so repeated calls
        // are harmless.
        String channel = getClass().getName() + ":PTT_SERVICE";
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(channel, getString(R.string.push_to_talk), NotificationManager.IMPORTANCE_LOW));
        startForeground(FOREGROUND_ID, new NotificationCompat.Builder(this, channel)
                .setSmallIcon(((RootApplication) getApplication()).getDefaultNotificationId())
                .setContentTitle(getString(R.string.push_to_talk_started))
                .build());
    }

    public void setHeadsetControl(boolean on) {
        // Unregistering a receiver that was never registered throws, so this guard also protects
        // onDestroy when headset control was never on.
        if (on == headsetControl) {
            return;
        }
        headsetControl = on;
        if (on) {
            // Bluetooth SCO is started along with the receiver so that the headset carries the
            // talk audio.
            registerReceiver(headsetButtonReceiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
            PttAudioRoute.Companion.startBluetoothSco(this);
        } else {
            unregisterReceiver(headsetButtonReceiver);
            PttAudioRoute.Companion.stopBluetoothSco(this);
        }
    }

    /**
     * Listens to the group's multicast address on the interface that reaches the phone system;
     * packets stamped before this moment count as stale.
     */
    public void joinGroup(final PttGroup joined) {
        try {
            // Set first, so that if a later step fails, leaveGroup resets it and closes any socket
            // already opened.
            group = joined;
            groupAddress = new InetSocketAddress(InetAddress.getByName(joined.address), joined.port);
            NetworkInterface networkInterface;
            try (DatagramSocket probe = new DatagramSocket()) {
                probe.connect(InetAddress.getByName(NetworkManager.getProfileAddress(this).split(":")[0]), 443);
                networkInterface = NetworkInterface.getByInetAddress(probe.getLocalAddress());
            }
            final MulticastSocket joinedSocket = new MulticastSocket(joined.port);
            // Stored before joining so that leaveGroup in the catch can close it if the join
            // fails.
            socket = joinedSocket;
            // With no interface found, null is passed to joinGroup and the system chooses the
            // interface.
            if (networkInterface != null) {
                joinedSocket.setNetworkInterface(networkInterface);
            }
            joinedSocket.joinGroup(groupAddress, networkInterface);
            // The join time in seconds as hex, e.g. 4096 seconds gives "1000".
            parser = new PacketParser(Long.toHexString(System.currentTimeMillis() / 1000));
            builder = new PacketBuilder(joined.id, joined.name);
            Logger2.debug("Push-to-talk: listening to %s on %s", groupAddress, networkInterface);
            // The thread holds this socket rather than the field, so closing it in leaveGroup ends
            // that thread's loop, and a rejoin starts a new thread on the new socket.
            new Thread(() -> receive(joinedSocket), "PushToTalkReceiver").start();
        } catch (IOException | RuntimeException e) {
            Logger2.error(e, "Push-to-talk group %s could not be joined", joined.name);
            leaveGroup();
        }
    }

    public void leaveGroup() {
        stopTalk();
        setPttActive(false);
        if (socket != null) {
            socket.close();
            socket = null;
        }
        group = null;
    }

    public void receive(MulticastSocket from) {
        byte[] buffer = new byte[1500];
        // Packets are matched by the first byte of the group id decoded from hex.
        byte channel = PacketBuilder.fromHex(group.id)[0];
        while (!from.isClosed()) {
            // A new packet object each round resets the length to the full buffer; receive would
            // otherwise shrink it to the last datagram's size. The buffer itself is shared, so
            // parsing must finish before the next receive.
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            MulticastPacket packet;
            try {
                from.receive(datagram);
                packet = parser.parse(datagram.getData(), datagram.getLength());
            } catch (IOException e) {
                // Closing the socket makes receive throw, which ends the thread.
                break;
            } catch (IllegalArgumentException e) {
                Logger2.debug("Push-to-talk: packet dropped: %s", e.getMessage());
                // A malformed packet is skipped and listening goes on.
                continue;
            }
            if (packet.isStale() || packet.getChannel() != channel || talking || hasActiveCall || dnd) {
                continue;
            }
            play(packet);
        }
    }

    /** Plays the packet's audio; the group's END closes the session. */
    public void play(MulticastPacket packet) {
        // Every packet except END marks push-to-talk as active; END clears it.
        setPttActive(packet.getOpCode() != MulticastPacket.OpCode.END);
        if (packet.getOpCode() != MulticastPacket.OpCode.TRANSMIT) {
            return;
        }
        // The track is created on the first TRANSMIT and reused until a packet arrives with
        // another sample rate.
        if (player == null || player.getSampleRate() != packet.getSampleRate()) {
            if (player != null) {
                player.release();
            }
            player = new AudioTrack(AudioManager.STREAM_MUSIC, packet.getSampleRate(), AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(packet.getSampleRate(),
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
            player.play();
        }
        short[] samples = AudioDecoder.decode(packet.getAudio(), packet.getCodecType());
        // Samples are written as little-endian 16-bit PCM, low byte first: 0x1234 becomes 0x34
        // then 0x12.
        byte[] pcm = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            pcm[2 * i] = (byte) samples[i];
            pcm[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        // In stream mode the write blocks until the data is queued, which paces the receiver
        // thread to playback.
        player.write(pcm, 0, pcm.length);
    }

    public void setPttActive(boolean active) {
        // The flag is set only when a LinphoneManager instance exists.
        if (LinphoneManager.getInstance() != null) {
            LinphoneManager.getInstance().isPttActive = active;
        }
    }

    /** Talk to the group: an ALERT, then the recorded audio, one TRANSMIT packet a frame. */
    public synchronized void startTalk() {
        // Synchronized with stopTalk, so button events and leaveGroup calls cannot interleave
        // their checks and updates.
        if (talking || socket == null || hasActiveCall) {
            return;
        }
        talking = true;
        setPttActive(true);
        send(builder.buildAlertPacket());
        // The recorder is made once at 8000 Hz and only paused between talks. Its callback encodes
        // each frame as G.711 u-law and reads the builder field at call time, so after a rejoin it
        // uses the new group's builder.
        if (recorder == null) {
            recorder = new PushToTalkRecorder((RootApplication) getApplication(), 8000,
                    data -> send(builder.buildTransmitPacket(G711uEncoder.encode(data))));
            recorder.start();
        }
        recorder.resumeRecording();
    }

    public synchronized void stopTalk() {
        if (!talking) {
            return;
        }
        talking = false;
        // The recorder is non-null here, because talking only becomes true in startTalk after it
        // has been created.
        recorder.pauseRecording();
        send(builder.buildEndPacket());
        // Reset after END, so the next talk starts again from its ALERT.
        builder.reset();
        setPttActive(false);
    }

    public void send(byte[] packet) {
        // A local copy, so a concurrent leaveGroup cannot null the field between the check and the
        // send; a socket closed meanwhile raises an IOException, which is logged.
        MulticastSocket to = socket;
        if (to == null) {
            return;
        }
        try {
            to.send(new DatagramPacket(packet, packet.length, groupAddress));
        } catch (IOException e) {
            Logger2.error(e, "Push-to-talk packet not sent");
        }
    }

    /**
     * Shows the alarm that is waiting (its title and text are stored by the alert handling) over
     * the alarm screen; acknowledging it stops the sound and closes the screen.
     */
    public void showAlarmDialog(final Activity activity) {
        // An earlier dialog is dismissed, so only one alarm dialog is shown at a time.
        if (alarmDialog != null && alarmDialog.isShowing()) {
            alarmDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(AppUtils.getAlertDialogTitle(this));
        builder.setMessage(AppUtils.getAlertDialogMsg(this));
        // The id is taken when the dialog is shown, so acknowledging applies to this alarm.
        final String alarmId = AppUtils.getAlertDialogId(this);
        builder.setPositiveButton(R.string.acknowledge, (dialog, which) -> {
            stopAlertSound();
            // With an empty id nothing is acknowledged remotely, but the stored alarm is still
            // cleared.
            if (!alarmId.isEmpty()) {
                BmsAlarmAcknowledger.acknowledgeBmsAlarm(this, Profile.getUsername(this), alarmId,
                        Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), null);
            }
            // Clearing the stored alarm keeps the same alarm from being shown again.
            AppUtils.saveAlertDialogId(this, "");
            AppUtils.saveAlertDialogMsg(this, "");
            AppUtils.saveAlertDialogTitle(this, "");
            dialog.dismiss();
            activity.finish();
        });
        alarmDialog = builder.create();
        alarmDialog.show();
    }

    /** Plays the device's alarm sound in a loop until the alarm is acknowledged. */
    public void startAlertSound() {
        // While a sound is playing, a second call starts no other player.
        if (alertPlayer != null && alertPlayer.isPlaying()) {
            return;
        }
        Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alarm == null) {
            // Falls back to the default ringtone when no alarm sound is set.
            alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        try {
            alertPlayer = new MediaPlayer();
            alertPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            alertPlayer.setDataSource(this, alarm);
            alertPlayer.setLooping(true);
            alertPlayer.prepare();
            alertPlayer.start();
        } catch (Exception e) {
            Logger2.error(e, "Alarm sound could not be played");
            stopAlertSound();
        }
    }

    public void stopAlertSound() {
        if (alertPlayer != null) {
            try {
                // stop throws if the player never reached a started or prepared state; catching
                // that lets release still run.
                alertPlayer.stop();
            } catch (IllegalStateException ignored) {
                // not started
            }
            alertPlayer.release();
            alertPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        stopAlertSound();
        // leaveGroup ends any talk, which pauses the recorder, before the recorder is stopped for
        // good.
        leaveGroup();
        if (recorder != null) {
            recorder.stopRecording();
        }
        if (player != null) {
            player.release();
        }
        // Has no effect when headset control was never on.
        setHeadsetControl(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsReceiver);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PTT_JOB_SERVICE_FINISHED));
        super.onDestroy();
    }
}
