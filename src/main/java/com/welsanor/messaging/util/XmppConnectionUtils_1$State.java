/*
 * Lists the connection states and gives each a short label for debug output; some states share a
 * label and some labels differ from the constant name.
 */
package com.welsanor.messaging.util;

public enum XmppConnectionUtils_1$State{



    Connected, Connecting, Disconnecting, Disconnected, InstantDisconnected,

    WaitingForNetwork, WaitingForRetry;



    /** The string representation of the state, for debugging purposes.  */

    @Override
    public String toString() {

        switch (this) {

            case Connected:

                return "Connected";

            case Connecting:

                return "Connecting";

            case Disconnecting:

                return "Disconnecting";

            // InstantDisconnected falls through and reports the same label as Disconnected, so
            // toString alone cannot tell the two apart.
            case InstantDisconnected:

            case Disconnected:

                return "Disconnected";

            case WaitingForNetwork:

                return "No network";

            case WaitingForRetry:

                return "Reconnecting";

            default:

                return "Unknown";

        }

    }

}
