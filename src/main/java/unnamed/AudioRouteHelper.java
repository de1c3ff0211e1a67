package unnamed;

import org.linphone.core.Call;

/**
 * Where the sound of a call that is being answered goes: the call screen asks which headset is
 * there and routes the answered call to it, through the SIP engine's audio devices (CallAnswerer).
 */
public final class AudioRouteHelper {

    public static final Router ROUTER = new Router();

    private AudioRouteHelper() {
    }

    public static final class Router {

        private Router() {
        }

        public boolean isBluetoothActive() {
            return CallAnswerer.Companion.isBluetoothOn();
        }

        public boolean isHeadsetActive() {
            return CallAnswerer.Companion.isWiredHeadsetOn();
        }

        public void answerWithBluetooth(Call call, boolean skipTelecom) {
            CallAnswerer.Companion.routeToBluetooth(call, skipTelecom);
        }

        public void answerWithHeadset(Call call, boolean skipTelecom) {
            CallAnswerer.Companion.routeToHeadset(call, skipTelecom);
        }

        /** No headset: the sound goes to the earpiece. */
        public void answerWithDefault(Call call, boolean skipTelecom) {
            CallAnswerer.Companion.resetRouting(call, skipTelecom);
        }
    }
}
