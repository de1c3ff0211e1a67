// Stand-in for the libVLC Java layer the app carried under com.welsanor.messaging.videolan.libvlc
// (VLC's Android player library; not served by Maven Central in this form): the owner of the video
// surface a player draws on (LibVLC.attachSurface). The owner learns of the video size through the
// EventHandler message with what = -1.
package com.welsanor.messaging.videolan.libvlc;

public interface IVideoPlayer {
}
