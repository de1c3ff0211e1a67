// Stand-in for the libVLC Java layer the app carried under com.welsanor.messaging.videolan.libvlc
// (VLC's Android player library; not served by Maven Central in this form): passes player events to the
// registered Handlers. An event is a Message whose data Bundle holds the code under "event"; the video
// size is a Message with what = -1, width in arg1 and height in arg2.
package com.welsanor.messaging.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class EventHandler {

    public static final int MediaPlayerPlaying = 260;
    public static final int MediaPlayerPaused = 261;
    public static final int MediaPlayerStopped = 262;
    public static final int MediaPlayerEndReached = 265;
    public static final int MediaPlayerEncounteredError = 266;

    private static final EventHandler INSTANCE = new EventHandler();

    private final List<Handler> handlers = new ArrayList<>();

    public static EventHandler getInstance() {
        return INSTANCE;
    }

    public synchronized void addHandler(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public synchronized void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    synchronized void callback(int event) {
        for (Handler handler : handlers) {
            Message msg = Message.obtain(handler);
            Bundle data = new Bundle();
            data.putInt("event", event);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    synchronized void videoSize(int width, int height) {
        for (Handler handler : handlers) {
            handler.sendMessage(Message.obtain(handler, -1, width, height));
        }
    }
}
