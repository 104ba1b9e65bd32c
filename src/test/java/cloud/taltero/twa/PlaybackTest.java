/*
 * Each test builds a Host, takes the WebAppBridge registered as TalteRoNative and the activity's
 * player view, and writes a real one-second WAV file so ExoPlayer has media to play. Playback runs
 * on the player's own thread, so tests wait with Host.idleUntil on PlaybackService's static
 * getters or on view state rather than a single idle. Bounds are read back from the player view's
 * FrameLayout margins and size, and touches go straight to the player view.
 */
package cloud.taltero.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.session.MediaController;

import app.WebAppBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The native player, driven as the page drives it through the bridge and as a user touches it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Host host;
    private LauncherActivity activity;
    private WebAppBridge bridge;
    private ScrollablePlayerView player;
    private String media;

    @Before
    public void setUp() throws IOException {
        host = new Host(new Intent(Intent.ACTION_MAIN));
        activity = host.activity();
        bridge = (WebAppBridge) shadowOf(activity.webView).getJavascriptInterface("TalteRoNative");
        player = ReflectionHelpers.getField(activity, "playerView");
        // A file URI string, later compared verbatim with getCurrentMedia.
        media = Uri.fromFile(wav(folder.newFile("tone.wav"))).toString();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** One second of a 440 Hz tone: 8 kHz mono 16-bit PCM. */
    private static File wav(File file) throws IOException {
        int samples = 8000;
        // A 44-byte header, then 8000 samples of 2 bytes each; WAV fields are little-endian.
        ByteBuffer data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is file length minus 8, that is 36 + 16000; the fmt chunk is 16 bytes: PCM
        // format 1, one channel, 8000 Hz, byte rate 16000 (8000 × 2), block align 2, 16 bits.
        data.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes())
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        // An amplitude of 8000 stays well inside the short range.
        for (int i = 0; i < samples; i++) data.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data.array());
        }
        return file;
    }

    private void finish(String url) {
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, url);
        host.idle();
    }

    private FrameLayout.LayoutParams bounds() {
        return (FrameLayout.LayoutParams) player.getLayoutParams();
    }

    private void assertBounds(int x, int y, int width, int height) {
        FrameLayout.LayoutParams params = bounds();
        // Comparing one string puts all four values in any failure message.
        assertEquals(x + "," + y + " " + width + "x" + height,
            params.leftMargin + "," + params.topMargin + " " + params.width + "x" + params.height);
    }

    private void touch(int action, long downTime, long time, float x, float y) {
        player.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0));
    }

    private TextView field(String name) {
        return ReflectionHelpers.getField(activity, name);
    }

    @Test
    public void pagePlaysMediaInTheSessionAndHearsItsEnd() throws Exception {
        bridge.playNative(media, 0, true);
        // Preparing happens on the player's thread, so the clock is run until the service reports
        // playing.
        host.idleUntil(PlaybackService::isPlaying);

        assertEquals(media, PlaybackService.getCurrentMedia());
        // The view drives the session through a MediaController, not the service's ExoPlayer
        // directly.
        assertTrue(player.getPlayer() instanceof MediaController);
        assertTrue(player.getPlayer().isPlaying());

        WebView webView = activity.webView;
        assertFalse(String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("gcplaynativeended"));
        // One second of audio runs out; the activity then tells the page with a script containing
        // gcplaynativeended.
        host.idleUntil(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("gcplaynativeended"));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("gcplaynativeended"));
        assertEquals(androidx.media3.common.Player.STATE_ENDED, player.getPlayer().getPlaybackState());
    }

    @Test
    public void inlinePlayerFollowsTheReportedSlot() {
        bridge.showPlayerBounds(0, 120, 320, 180);
        host.idle();
        assertEquals(View.VISIBLE, player.getVisibility());
        assertBounds(0, 120, 320, 180);

        bridge.updatePlayerBounds(-5, 40, 320, 180);
        // The bounds kept are 0,40 320x180: the x of -5 became 0 and the zero-height report
        // changed nothing.
        bridge.updatePlayerBounds(0, 90, 320, 0);
        host.idle();
        assertBounds(0, 40, 320, 180);
    }

    @Test
    public void fullscreenByButtonAndBridgeLeftByBackAtTheLastBounds() {
        LinearLayout navBar = ReflectionHelpers.getField(activity, "navBar");
        bridge.showPlayerBounds(0, 120, 320, 180);
        host.idle();

        // The button makes the player fill its parent, asks for landscape and hides the bar.
        field("fullscreenButton").performClick();
        host.idle();
        assertBounds(0, 0, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.GONE, navBar.getVisibility());

        // Slot reports during fullscreen leave the fullscreen size alone but are kept; back
        // restores the last one, 0,80.
        bridge.updatePlayerBounds(0, 60, 320, 180);
        bridge.showPlayerBounds(0, 80, 320, 180);
        host.idle();
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, bounds().width);

        activity.onBackPressed();
        host.idle();
        assertBounds(0, 80, 320, 180);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        bridge.enterFullscreen();
        host.idle();
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, bounds().width);
        bridge.exitFullscreen();
        host.idle();
        assertBounds(0, 80, 320, 180);
    }

    @Test
    public void miniPlayerOffWatchDragsSnapsTogglesAndCloses() throws Exception {
        // Loads the media paused, so only its URL shows it is loaded.
        bridge.playNative(media, 0, false);
        host.idleUntil(() -> !PlaybackService.getCurrentMedia().isEmpty());
        finish("https://videosite.example/watch?v=a1");
        // On the watch page the player stays hidden.
        assertEquals(View.GONE, player.getVisibility());

        finish("https://videosite.example/subscriptions.html");
        // Leaving the watch page turns the player into a mini player 210 wide; the clock runs
        // until that width is set.
        host.idleUntil(() -> bounds().width == 210);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(View.VISIBLE, field("closeButton").getVisibility());
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // A custom view hides the close button, and hiding the view shows it again.
        chrome.onShowCustomView(new View(activity), () -> {});
        assertEquals(View.GONE, field("closeButton").getVisibility());
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, field("closeButton").getVisibility());
        int top = bounds().topMargin;
        assertEquals(98, bounds().leftMargin);

        touch(MotionEvent.ACTION_DOWN, 0, 0, 200, 300);
        // A drag of -40, -20 moves the mini player by the same amount: left 98 - 40 = 58, top -
        // 20, size 210x118.
        touch(MotionEvent.ACTION_MOVE, 0, 50, 160, 280);
        assertBounds(58, top - 20, 210, 118);
        touch(MotionEvent.ACTION_UP, 0, 60, 160, 280);
        // On release it settles at left 102 rather than 58, while the top keeps the drag offset.
        host.idleUntil(() -> bounds().leftMargin == 102);
        assertBounds(102, top - 20, 210, 118);

        TextView playPause = field("playPauseButton");
        // Each click toggles the service's play state; while playing, the content description
        // reads Pause.
        playPause.performClick();
        host.idleUntil(PlaybackService::isPlaying);
        assertTrue(PlaybackService.isPlaying());
        assertEquals("Pause", playPause.getContentDescription());
        playPause.performClick();
        host.idleUntil(() -> !PlaybackService.isPlaying());
        assertFalse(PlaybackService.isPlaying());

        // Close empties the service's media, so getCurrentMedia returns "", and hides the player.
        field("closeButton").performClick();
        host.idle();
        assertEquals("", PlaybackService.getCurrentMedia());
        assertEquals(View.GONE, player.getVisibility());
    }

    @Test
    public void doubleTapOnTheMiniPlayerReopensTheWatchPageWhereItIs() throws Exception {
        // Loads paused at 400 ms; nothing advances the position afterwards.
        bridge.playNative(media, 400, false);
        host.idleUntil(() -> !PlaybackService.getCurrentMedia().isEmpty());
        finish("https://videosite.example/watch?v=a1");
        finish("https://videosite.example/");
        host.idleUntil(() -> player.getVisibility() == View.VISIBLE);

        // Two taps 200 ms and about 2 px apart reopen the watch page.
        touch(MotionEvent.ACTION_DOWN, 1000, 1000, 200, 300);
        touch(MotionEvent.ACTION_UP, 1000, 1050, 200, 300);
        touch(MotionEvent.ACTION_DOWN, 1200, 1200, 202, 301);
        touch(MotionEvent.ACTION_UP, 1200, 1250, 202, 301);
        host.idle();

        // The position of 400 ms and paused state 0 are appended to the watch URL as query
        // parameters.
        assertEquals("https://videosite.example/watch?v=a1&gcMiniResume=400&gcMiniPlaying=0",
            shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.GONE, player.getVisibility());
    }
}
