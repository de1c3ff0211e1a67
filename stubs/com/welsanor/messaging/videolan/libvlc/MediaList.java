// Stand-in for the libVLC Java layer the app carried under com.welsanor.messaging.videolan.libvlc
// (VLC's Android player library; not served by Maven Central in this form): the player's play list.
package com.welsanor.messaging.videolan.libvlc;

import java.util.ArrayList;
import java.util.List;

public class MediaList {

    private final List<Media> items = new ArrayList<>();

    public synchronized void clear() {
        items.clear();
    }

    /** Adds media at the end; noVideo is kept for the caller's form, the player shows video when present. */
    public synchronized void add(Media media, boolean noVideo) {
        items.add(media);
    }

    public synchronized Media get(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public synchronized int size() {
        return items.size();
    }
}
