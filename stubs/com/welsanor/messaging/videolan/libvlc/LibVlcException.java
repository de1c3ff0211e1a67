// Stand-in for the libVLC Java layer the app carried under com.welsanor.messaging.videolan.libvlc
// (VLC's Android player library; not served by Maven Central in this form): the error of a player that
// cannot be set up.
package com.welsanor.messaging.videolan.libvlc;

public class LibVlcException extends Exception {

    public LibVlcException(String message) {
        super(message);
    }
}
