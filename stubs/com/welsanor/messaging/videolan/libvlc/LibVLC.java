// Stand-in for the libVLC Java layer the app carried under com.welsanor.messaging.videolan.libvlc
// (VLC's Android player library with its native code; not served by Maven Central in this form): the
// single player instance, here playing the media list's items with Android's MediaPlayer on the attached
// surface and reporting playing / stopped / end / error and the video size through EventHandler.
package com.welsanor.messaging.videolan.libvlc;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import java.io.File;

public class LibVLC {

    private static final String TAG = "LibVLC";
    private static LibVLC instance;

    private Context context;
    private final MediaList mediaList = new MediaList();
    private MediaPlayer player;
    private Surface surface;

    // Player settings the app sets; MediaPlayer chooses decoding, audio output and chroma itself.
    private int hardwareAcceleration;
    private String subtitlesEncoding = "";
    private int aout;
    private boolean timeStretching;
    private String chroma = "";
    private boolean verbose;

    public static synchronized LibVLC getInstance() {
        if (instance == null) {
            instance = new LibVLC();
        }
        return instance;
    }

    /** Sets the player up for the given context. */
    public void init(Context context) throws LibVlcException {
        if (context == null) {
            throw new LibVlcException("No context to run the player in");
        }
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Tears the player down and sets it up again with the current settings. */
    public static void restart(Context context) {
        LibVLC vlc = getInstance();
        vlc.releasePlayer();
        try {
            vlc.init(context);
        } catch (LibVlcException e) {
            Log.e(TAG, "restart failed", e);
        }
    }

    /** A file path as a file:// URI; anything with a scheme already is returned as it is. */
    public static String PathToURI(String path) {
        if (path == null || path.contains("://")) {
            return path;
        }
        return Uri.fromFile(new File(path)).toString();
    }

    public void setHardwareAcceleration(int hardwareAcceleration) {
        this.hardwareAcceleration = hardwareAcceleration;
    }

    public void setSubtitlesEncoding(String subtitlesEncoding) {
        this.subtitlesEncoding = subtitlesEncoding;
    }

    public void setAout(int aout) {
        this.aout = aout;
    }

    public void setTimeStretching(boolean timeStretching) {
        this.timeStretching = timeStretching;
    }

    public void setChroma(String chroma) {
        this.chroma = chroma;
    }

    public void setVerboseMode(boolean verbose) {
        this.verbose = verbose;
    }

    public MediaList getMediaList() {
        return mediaList;
    }

    public synchronized void attachSurface(Surface surface, IVideoPlayer owner) {
        this.surface = surface;
        if (player != null) {
            player.setSurface(surface);
        }
    }

    public synchronized void detachSurface() {
        surface = null;
        if (player != null) {
            player.setSurface(null);
        }
    }

    /** Plays the media list's item at index on the attached surface. */
    public synchronized void playIndex(int index) {
        Media media = mediaList.get(index);
        if (media == null || context == null) {
            EventHandler.getInstance().callback(EventHandler.MediaPlayerEncounteredError);
            return;
        }
        releasePlayer();
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        try {
            mp.setDataSource(context, Uri.parse(media.getLocation()));
            if (surface != null) {
                mp.setSurface(surface);
            }
            mp.setOnPreparedListener(p -> {
                p.start();
                log("playing " + media.getLocation());
                EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
            });
            mp.setOnVideoSizeChangedListener((p, width, height) -> {
                if (width > 0 && height > 0) {
                    EventHandler.getInstance().videoSize(width, height);
                }
            });
            mp.setOnCompletionListener(p -> EventHandler.getInstance().callback(EventHandler.MediaPlayerEndReached));
            mp.setOnErrorListener((p, what, extra) -> {
                log("error " + what + "/" + extra);
                EventHandler.getInstance().callback(EventHandler.MediaPlayerEncounteredError);
                return true;
            });
            mp.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "cannot play " + media.getLocation(), e);
            releasePlayer();
            EventHandler.getInstance().callback(EventHandler.MediaPlayerEncounteredError);
        }
    }

    public synchronized void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                log("stop before start");
            }
            EventHandler.getInstance().callback(EventHandler.MediaPlayerStopped);
        }
    }

    /** Releases the audio output, which belongs to the MediaPlayer here. */
    public synchronized void closeAout() {
        releasePlayer();
    }

    public synchronized void destroy() {
        releasePlayer();
        mediaList.clear();
    }

    private synchronized void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void log(String message) {
        if (verbose) {
            Log.d(TAG, message);
        }
    }
}
