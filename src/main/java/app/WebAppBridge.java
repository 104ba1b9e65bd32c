package app;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import cloud.taltero.twa.LauncherActivity;
import cloud.taltero.twa.PlaybackService;

/**
 * The page's bridge to the native player, added to the WebView as TalteRoNative. Each call is
 * passed on to LauncherActivity as it comes; playNative asks PlaybackService to play.
 */
public class WebAppBridge {
    private final LauncherActivity activity;

    public WebAppBridge(LauncherActivity activity) {
        this.activity = activity;
    }

    /** Plays url from positionMs, or loads it paused; a resume link hands back the same pair. */
    @JavascriptInterface
    public void playNative(String url, long positionMs, boolean playing) {
        // The intent is built on the application context. The extra keys must match what
        // PlaybackService reads. The service ignores a play intent with a null url and raises a
        // negative positionMs to 0.
        Intent intent = new Intent(activity.getApplicationContext(), PlaybackService.class);
        intent.setAction(PlaybackService.ACTION_PLAY);
        intent.putExtra(PlaybackService.EXTRA_URL, url);
        intent.putExtra(PlaybackService.EXTRA_POSITION_MS, positionMs);
        intent.putExtra(PlaybackService.EXTRA_PLAYING, playing);
        // WebView calls @JavascriptInterface methods on its own background thread, not the main
        // thread. The calls below reach LauncherActivity on that thread too.
        activity.startService(intent);
    }

    @JavascriptInterface
    public void showPlayerBounds(int x, int y, int width, int height) {
        // Sets where the inline player first appears, in the page's reported coordinates.
        activity.showPlayerBounds(x, y, width, height);
    }

    @JavascriptInterface
    public void updatePlayerBounds(int x, int y, int width, int height) {
        // Moves the inline player when the page's slot for it moves.
        activity.updatePlayerBounds(x, y, width, height);
    }

    @JavascriptInterface
    public void enterFullscreen() {
        activity.enterFullscreen();
    }

    @JavascriptInterface
    public void exitFullscreen() {
        activity.exitFullscreen();
    }

    @JavascriptInterface
    public void showMiniPlayer() {
        activity.showMiniPlayer();
    }

    @JavascriptInterface
    public void hideMiniPlayer() {
        activity.hideMiniPlayer();
    }
}
