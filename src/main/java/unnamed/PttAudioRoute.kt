/*
 * Picks Linphone core audio devices for push-to-talk and switches Bluetooth SCO. routeTo scans the
 * core's device list and makes the first device that matches a wanted type and capability the
 * default output or input. applyAudioRoute sets the output first, then changeCaptureDevice moves
 * the input to a matching recorder when one of the has* checks finds it. Those checks scan the
 * same device list. startBluetoothSco and stopBluetoothSco act on the system AudioManager, guided
 * by a stored preference flag.
 */
package unnamed

import android.content.Context
import android.media.AudioManager
import android.preference.PreferenceManager
import com.welsanor.call.LinphoneManager
import welsanor.com.root.R
import org.linphone.core.AudioDevice

/**
 * Has no instance state; all members live in the companion object.
 */
class PttAudioRoute {
    companion object {

        /**
         * Changes the audio route to the given devices list as argument and output the audio playback to that route.
         */
        fun routeTo(devices: List<AudioDevice.Type>, isPlayback: Boolean = true) {
            // The name is used only in the warning. For example, [Headphones, Headset] becomes
            // "Headphones/Headset".
            val devicesName = buildString {
                devices.forEachIndexed { index, type ->
                    append(type.name)
                    if (index < (devices.size - 1)) append("/")
                }
            }
            val capability =
                if (isPlayback) AudioDevice.Capabilities.CapabilityPlay else AudioDevice.Capabilities.CapabilityRecord
            // The core's list order decides the winner, not the order of devices. If the core
            // lists Headset before Headphones, Headset is chosen even when Headphones comes first
            // in the argument.
            LinphoneManager.getCore().audioDevices.forEach { audioDevice ->
                if (devices.contains(audioDevice.type) && audioDevice.hasCapability(capability)) {
                    if (isPlayback) LinphoneManager.getCore().defaultOutputAudioDevice = audioDevice
                    else LinphoneManager.getCore().defaultInputAudioDevice = audioDevice
                    // This inline forEach returns from routeTo itself, so the first match wins and
                    // the warning runs only when nothing matched.
                    return
                }
            }
            // Nothing is thrown, and the current default device stays in place.
            Logger2.withTag("[PushToTalkAudioRoute]").warning("[Audio Route Helper] Couldn't find [$devicesName] audio device")
        }

        /**
         * Change the capture device based on the given playback device
         * like Blutooth, headset or headphones
         */
        fun changeCaptureDevice(devices: List<AudioDevice.Type>) {
            // get the first item on the list
            val deviceType = devices.first()
            // Only the first type decides, and first() throws on an empty list. For example,
            // [Headset, Bluetooth] is handled as a headset.
            when (deviceType) {
                AudioDevice.Type.Bluetooth -> {
                    if (hasBluetoothRecorder()) {
                        Logger2.withTag("[PushToTalkAudioRoute]")
                            .info("[Audio Route Helper] Bluetooth device is able to record audio, also change input audio device")
                        routeTo(listOf(AudioDevice.Type.Bluetooth), isPlayback = false)
                    }
                }

                // A headset or headphones output lets the input go to either type, whichever the
                // core lists first with record capability.
                AudioDevice.Type.Headset, AudioDevice.Type.Headphones -> {
                    if (hasHeadsetRecorder()) {
                        Logger2.withTag("[PushToTalkAudioRoute]")
                            .info("[Audio Route Helper] Headphones/headset device is able to record audio, also change input audio device")
                        routeTo(
                            listOf(
                                AudioDevice.Type.Headphones,
                                AudioDevice.Type.Headset
                            ), isPlayback = false
                        )
                    }
                }

                else -> Logger2.withTag("[PushToTalkAudioRoute]")
                    .info("[Audio Route Helper] Incompatible type to change capture device to match audio route")
            }
        }

        /**
         * has ptt groups
         */
        fun hasPttGroup(context: Context): Boolean {
            val myPreference = PreferenceManager.getDefaultSharedPreferences(context)
            // Reads the default shared preferences under a key from a string resource, and gives
            // false when the key is absent.
            return myPreference.getBoolean(context.getString(R.string.pref_has_ptt_group), false)
        }

        /**
         * Check if a bluetooth device is connected and is able to record audio too.
         */
        fun hasBluetoothRecorder(): Boolean {
            // Without a core there are no devices to scan, so the check reports false.
            if (LinphoneManager.getCore() == null) {
                return false
            }
            // The first Bluetooth device that can record ends the scan with true.
            LinphoneManager.getCore().audioDevices.forEach { device ->
                if (device.type == AudioDevice.Type.Bluetooth && device.hasCapability(AudioDevice.Capabilities.CapabilityRecord)) {
                    Logger2.withTag("[PushToTalkAudioRoute]")
                        .info("[PTT Audio Route Helper] Found bluetooth audio device [${device.deviceName}]")
                    return true
                }
            }
            return false
        }

        /**
         * Same scan as hasBluetoothRecorder, but it needs play capability instead of record.
         */
        fun hasBluetoothPlayer(): Boolean {
            if (LinphoneManager.getCore() == null) {
                return false
            }
            LinphoneManager.getCore().audioDevices.forEach { device ->
                if (device.type == AudioDevice.Type.Bluetooth && device.hasCapability(AudioDevice.Capabilities.CapabilityPlay)) {
                    Logger2.withTag("[PushToTalkAudioRoute]")
                        .info("[Audio Route Helper] Found bluetooth audio device [${device.deviceName}]")
                    return true
                }
            }
            return false
        }

        fun isBluetoothOutputDefault(): Boolean {
            if (LinphoneManager.getCore() == null) {
                return false
            }
            // With no default output device the safe call yields null, and the result is false.
            val deviceType = LinphoneManager.getCore().defaultOutputAudioDevice?.type
            if (deviceType != null && deviceType == AudioDevice.Type.Bluetooth) {
                return true
            }
            return false
        }

        /**
         * Check if a headset device is connected and is able to record audio too.
         */
        fun hasHeadsetRecorder(): Boolean {
            if (LinphoneManager.getCore() == null) {
                return false
            }
            // Headset and headphones devices both count, as long as they can record.
            LinphoneManager.getCore().audioDevices.forEach { device ->
                if ((device.type == AudioDevice.Type.Headset || device.type == AudioDevice.Type.Headphones) && device.hasCapability(
                        AudioDevice.Capabilities.CapabilityRecord
                    )
                ) {
                    Logger2.withTag("[PushToTalkAudioRoute]")
                        .info("[Audio Route Helper] Found headset/headphones audio recorder [${device.deviceName}]")
                    return true
                }
            }
            return false
        }

        fun applyAudioRoute(devices: List<AudioDevice.Type>) {
            // The output is set before the capture device, and both use the same device list.
            routeTo(devices)
            changeCaptureDevice(devices)
        }

        fun useBluetoothRoute() {
            applyAudioRoute(listOf(AudioDevice.Type.Bluetooth))
        }

        fun startBluetoothSco(context: Context) {
            val mAudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // only start SCO when the user has a PTT group.
            if (hasPttGroup(context)) {
                Logger2.debug("start Bluetooth SCO")
                mAudioManager.startBluetoothSco()
                mAudioManager.isBluetoothScoOn = true
            } else {
                // Only stop if SCO is on
                if (mAudioManager.isBluetoothScoOn) {
                    stopBluetoothSco(context)
                }
            }
        }

        fun stopBluetoothSco(context: Context) {
            Logger2.debug("stop Bluetooth SCO")
            val mAudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Stops SCO and clears the flag whether or not SCO was running.
            mAudioManager.stopBluetoothSco()
            mAudioManager.isBluetoothScoOn = false
        }
    }
}
