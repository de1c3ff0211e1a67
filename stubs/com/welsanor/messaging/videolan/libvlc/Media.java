// Stand-in for the libVLC Java layer the app carried under com.welsanor.messaging.videolan.libvlc
// (VLC's Android player library; not served by Maven Central in this form): one media item, by its URI.
package com.welsanor.messaging.videolan.libvlc;

public class Media {

    private final String location;

    public Media(LibVLC libVLC, String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
