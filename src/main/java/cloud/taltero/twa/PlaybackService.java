/*
 * Keeps one ExoPlayer per service instance in a static field, so the static getters at the end can
 * report media, position and play state without a binding. onCreate builds the player and its
 * session, onStartCommand applies PLAY or STOP intents to that player, and onDestroy releases both
 * and clears the field. Every getter returns an empty default while the field is null, so callers
 * may poll before the service is created or after it is destroyed.
 */
package cloud.taltero.twa;

import android.content.Intent;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

/**
 * Plays the page's media in an ExoPlayer behind a media session, which LauncherActivity's
 * MediaController drives. The page starts playback through WebAppBridge with ACTION_PLAY;
 * stopPlaybackService sends ACTION_STOP.
 */
public class PlaybackService extends MediaSessionService {

    /**
     * These strings are the contract with WebAppBridge.playNative and with whoever sends
     * ACTION_STOP; onStartCommand matches them with equals, so a renamed value is simply ignored.
     */
    public static final String ACTION_PLAY = "cloud.taltero.twa.action.PLAY";
    public static final String ACTION_STOP = "cloud.taltero.twa.action.STOP";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_POSITION_MS = "positionMs";
    public static final String EXTRA_PLAYING = "playing";

    // The live player, read on the main thread by the activity's static calls below.
    private static ExoPlayer player;
    private MediaSession session;

    @Override
    public void onCreate() {
        super.onCreate();
        // From here until onDestroy nulls it, the static getters read this player.
        player = new ExoPlayer.Builder(this).build();
        session = new MediaSession.Builder(this, player).build();
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Every controller gets the same session, whatever its ControllerInfo.
        return session;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The superclass result is kept and returned unchanged, whichever branch runs below.
        int result = super.onStartCommand(intent, flags, startId);
        // A null intent gives a null action, which neither equals test matches, so nothing
        // happens.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            // After stop and clearMediaItems there is no current item, so getCurrentMedia returns
            // "" from here on.
            player.stop();
            player.clearMediaItems();
            stopSelf();
        } else if (ACTION_PLAY.equals(action) && intent.getStringExtra(EXTRA_URL) != null) {
            // A negative position is clamped to 0, and a missing extra also gives 0: -250 starts
            // at 0 ms, 400 at 400 ms.
            player.setMediaItem(MediaItem.fromUri(intent.getStringExtra(EXTRA_URL)),
                Math.max(0, intent.getLongExtra(EXTRA_POSITION_MS, 0)));
            // A missing extra defaults to true, so an intent carrying only a URL starts playing;
            // false loads the media paused.
            player.setPlayWhenReady(intent.getBooleanExtra(EXTRA_PLAYING, true));
            player.prepare();
        }
        return result;
    }

    @Override
    public void onDestroy() {
        // The session wraps the player, so it is released first; nulling the field then makes the
        // getters fall back to their defaults.
        session.release();
        player.release();
        player = null;
        super.onDestroy();
    }

    /** The loaded media's URL, or "" when there is none. */
    public static String getCurrentMedia() {
        MediaItem item = player == null ? null : player.getCurrentMediaItem();
        return item == null || item.localConfiguration == null ? "" : item.localConfiguration.uri.toString();
    }

    public static long getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    public static boolean isPlaying() {
        return player != null && player.isPlaying();
    }
}
