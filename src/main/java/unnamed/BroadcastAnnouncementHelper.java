/*
 * Shows each broadcast announcement to the user once per id. broadcastAnnouncement checks the
 * stored comma-separated id list and records a new id. It then launches AlarmDummyActivity with
 * the announcement fields as extras, plays the chosen tone and increments a stored counter. One
 * MediaPlayer is shared through a static field: playNotificationTone resets and reuses it, while
 * stopPlayback releases it and installs a fresh player.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import androidx.preference.PreferenceManager;

import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.pushtotalk.activities.AlarmDummyActivity;

import welsanor.com.root.R;

import java.io.IOException;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class BroadcastAnnouncementHelper {
    public static final Companion Companion = new Companion(null);
    /**
     * Replaced whenever stopPlayback releases it, so code must read it through getMediaPlayer each
     * time rather than keep a reference.
     */
    public static MediaPlayer mediaPlayer = new MediaPlayer();

    public static final MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public static final void setMediaPlayer(MediaPlayer mediaPlayer) {
        BroadcastAnnouncementHelper.mediaPlayer = mediaPlayer;
    }

    public static final class Companion {
        /**
         * Delegates to the no-argument constructor and ignores the marker.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }

        public final void stopPlayback() {
            try {
                // Only a playing player is stopped, released and replaced; an idle one is left as
                // it is. Any exception is printed and swallowed.
                if (BroadcastAnnouncementHelper.getMediaPlayer().isPlaying()) {
                    BroadcastAnnouncementHelper.getMediaPlayer().stop();
                    BroadcastAnnouncementHelper.getMediaPlayer().release();
                    BroadcastAnnouncementHelper.setMediaPlayer(new MediaPlayer());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public final void playNotificationTone(Context context) {
            try {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The tone is a raw resource id stored in default shared preferences under
                // pref_broadcast_notification_tone, with R.raw.soft_bell as the fallback when
                // nothing is stored.
                AssetFileDescriptor openRawResourceFd = context.getResources().openRawResourceFd(preferences.getInt("pref_broadcast_notification_tone", R.raw.soft_bell));
                Intrinsics.checkNotNullExpressionValue(openRawResourceFd, "openRawResourceFd(...)");
                try {
                    // reset returns the shared player to the idle state, so a new data source can
                    // be set even after earlier playback.
                    BroadcastAnnouncementHelper.getMediaPlayer().reset();
                    BroadcastAnnouncementHelper.getMediaPlayer().setDataSource(openRawResourceFd.getFileDescriptor(), openRawResourceFd.getStartOffset(), openRawResourceFd.getLength());
                } finally {
                    // The descriptor is closed right after setDataSource and is also closed when
                    // reset or setDataSource throws.
                    openRawResourceFd.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure in any step above skips prepare and start, so no tone plays.
                return;
            }
            try {
                // prepare is synchronous and blocks the calling thread until the player is ready.
                BroadcastAnnouncementHelper.getMediaPlayer().prepare();
            } catch (IOException e2) {
                e2.printStackTrace();
                return;
            }
            BroadcastAnnouncementHelper.getMediaPlayer().start();
        }

        // The stored ids are a comma-separated list.
        public final boolean containsAnnouncementId(Context context, String announcementId) {
            List ids;
            String storedIds = Profile.getAnnouncementEventId(context);
            // Nothing stored reads as "", so this only guards against a null from the store.
            Intrinsics.checkNotNull(storedIds);
            // With limit 0 every piece is kept, and contains uses exact equality. For example,
            // stored "7,12" with id "12" gives true, but id "1" gives false.
            ids = StringsKt.split(storedIds, new String[]{","}, false, 0);
            return CollectionsKt.contains(ids, announcementId);
        }

        public final void broadcastAnnouncement(Context context, String announcementId, String message, String time, String sender, String targetName, String title) {
            boolean notCurrentAlert;
            Intrinsics.checkNotNullParameter(context, "context");
            Logger2.debug("announcementId: " + announcementId);
            // notCurrentAlert is true only when no alert dialog id is stored and this id differs
            // from it. So with "5" stored and no alert dialog id, id "5" returns early. If an
            // alert dialog id is present, id "5" is shown again and added again.
            if (!AppUtils.hasAlertDialogId(context) && !Intrinsics.areEqual(announcementId, AppUtils.getAlertDialogId(context))) {
                notCurrentAlert = true;
            } else {
                notCurrentAlert = false;
            }
            if (containsAnnouncementId(context, announcementId) && notCurrentAlert) {
                Logger2.info("Broadcast already present");
                return;
            }
            // The id is recorded before the activity starts, so a repeat of the same id arriving
            // while no alert dialog id is stored returns early.
            Profile.addAnnouncementEventId(context, announcementId);
            Logger2.debug("announcementId is unique");
            Logger2.info("title : " + title);
            Logger2.info("message : " + message);
            Intent intent = new Intent(context, AlarmDummyActivity.class);
            intent.putExtra("com.welsanor.broadcast.announcement", true);
            intent.putExtra("announcementId", announcementId);
            intent.putExtra("message", message);
            intent.putExtra("time", time);
            intent.putExtra("sender", sender);
            intent.putExtra("targetName", targetName);
            intent.putExtra("title", title);
            // NEW_TASK is required to start an activity from a context that is not an activity.
            // MULTIPLE_TASK lets each announcement open its own task, and EXCLUDE_FROM_RECENTS
            // keeps it out of the recents list.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_FROM_BACKGROUND);
            context.startActivity(intent);
            playNotificationTone(context);
            // Incremented after the tone attempt, once per shown announcement, even if the tone
            // failed to play.
            Profile.setUserCounter(context, Profile.getUserCounter(context) + 1);
        }
    }
}
