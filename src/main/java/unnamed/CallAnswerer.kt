package unnamed

import com.welsanor.call.LinphoneManager
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.Core

/**
 * Routes the sound of calls between the earpiece, the loudspeaker, a wired headset and a
 * Bluetooth headset, by choosing the SIP engine's output device of that type. A route whose
 * device the engine does not list (no headset plugged, no Bluetooth headset connected) leaves the
 * sound where it is. The engine's devices are shared by all calls, so call only names the call the
 * route is for in the log. skipTelecom: the app routes through the engine only, never through a
 * Telecom connection, so it is only logged.
 */
class CallAnswerer private constructor() {
    companion object {

        private fun core(): Core? = LinphoneManager.getCoreSafely()

        private fun findDevice(core: Core, vararg types: AudioDevice.Type): AudioDevice? =
            core.getExtendedAudioDevices().firstOrNull { device ->
                device.type in types && device.hasCapability(AudioDevice.Capabilities.CapabilityPlay)
            }

        private fun isOutput(call: Call?, vararg types: AudioDevice.Type): Boolean {
            val device = (call?.core ?: core())?.outputAudioDevice ?: return false
            return device.type in types
        }

        private fun route(call: Call?, skipTelecom: Boolean, vararg types: AudioDevice.Type) {
            val core = call?.core ?: core() ?: return
            val device = findDevice(core, *types)
            if (device == null) {
                Logger2.debug("No %s audio device to route call %s to", types.joinToString(), call)
                return
            }
            Logger2.debug("Routing audio of call %s to %s (skip telecom: %s)", call, device, skipTelecom)
            core.outputAudioDevice = device
        }

        /** Whether a wired headset or headphones are plugged in. */
        fun isWiredHeadsetOn(): Boolean {
            val core = core() ?: return false
            return findDevice(core, AudioDevice.Type.Headset, AudioDevice.Type.Headphones) != null
        }

        /** Whether a Bluetooth headset is connected. */
        fun isBluetoothOn(): Boolean {
            val core = core() ?: return false
            return findDevice(core, AudioDevice.Type.Bluetooth) != null
        }

        fun isSpeakerOn(call: Call?): Boolean = isOutput(call, AudioDevice.Type.Speaker)

        fun isBluetoothInUse(call: Call?): Boolean = isOutput(call, AudioDevice.Type.Bluetooth)

        fun routeToSpeaker(call: Call?, skipTelecom: Boolean) = route(call, skipTelecom, AudioDevice.Type.Speaker)

        fun routeToEarpiece(call: Call?, skipTelecom: Boolean) = route(call, skipTelecom, AudioDevice.Type.Earpiece)

        fun routeToHeadset(call: Call?, skipTelecom: Boolean) =
            route(call, skipTelecom, AudioDevice.Type.Headset, AudioDevice.Type.Headphones)

        fun routeToBluetooth(call: Call?, skipTelecom: Boolean) = route(call, skipTelecom, AudioDevice.Type.Bluetooth)

        /** Back to the earpiece, as after ringing stopped. */
        fun resetRouting(call: Call?, skipTelecom: Boolean) = routeToEarpiece(call, skipTelecom)

        /** Loudspeaker on: the call's sound goes to the speaker (video calls, push-to-talk). */
        fun enable(call: Call? = null, skipTelecom: Boolean = false) = routeToSpeaker(call, skipTelecom)

        /**
         * Loudspeaker off: the call's sound goes to a connected Bluetooth headset, else a plugged
         * wired headset, else the earpiece.
         */
        fun disable(call: Call? = null, skipTelecom: Boolean = false) = when {
            isBluetoothOn() -> routeToBluetooth(call, skipTelecom)
            isWiredHeadsetOn() -> routeToHeadset(call, skipTelecom)
            else -> routeToEarpiece(call, skipTelecom)
        }
    }
}
