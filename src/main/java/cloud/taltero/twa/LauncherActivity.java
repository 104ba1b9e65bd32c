/*
 * Hosts the web app in a full-window WebView and lays a native media player over it, placed at
 * bounds the page reports in screen pixels. The public player methods (showPlayerBounds,
 * enterFullscreen, exitFullscreen, showMiniPlayer, hideMiniPlayer) run their work on the UI
 * thread, so they can be called from any thread. The player view moves between three modes: inline
 * in the page's slot, fullscreen, and a draggable mini player. Two flags and a set of saved bounds
 * hold the mode, and a shared animator moves the view between layouts. The player connects
 * asynchronously to PlaybackService through a MediaController. Each finished page load in
 * AppWebViewClient decides the nav bar, the mini player and the stored watch URL.
 */
package cloud.taltero.twa;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.messaging.FirebaseMessaging;

import app.WebAppBridge;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import androidx.media3.common.Player;

import androidx.core.graphics.Insets;

public class LauncherActivity extends Activity {

    /**
     * Loaded on a first launch when the launching intent carries no URL that isAppUrl accepts; the
     * query parameter is sent to the page along with it.
     */
    private static final String HOME_URL = "https://videosite.example/?native-app-version=18";
    /**
     * Prefix for the nav tab paths in navigateTo; every tab path starts with "/", so plain
     * concatenation gives a full URL.
     */
    private static final String APP_ORIGIN = "https://videosite.example";
    /**
     * Matched in onActivityResult to route the picker result back to fileCallback.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 3001;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 3002;

    /**
     * Package-private so PlayerListener can reach it; set to null in onDestroy, which is why
     * several methods check it before use.
     */
    WebView webView;
    private PlayerView playerView;
    private android.widget.TextView fullscreenButton;
    private android.widget.TextView closeButton;
    private android.widget.TextView playPauseButton;
    private android.view.View customView;
    /**
     * Must be told when the custom view goes away; exitCustomView calls it once and then clears
     * it.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * At most one file chooser request is pending; it is answered and cleared either in
     * onActivityResult or when a newer request replaces it.
     */
    private ValueCallback<Uri[]> fileCallback;
    private ListenableFuture<MediaController> controllerFuture;
    /**
     * Stays null until the future completes, or if it fails; the play/pause button does nothing
     * while it is null.
     */
    private MediaController mediaController;
    /**
     * At most one of fullscreen and miniPlayer is true, because each method that sets one to true
     * also sets the other to false.
     */
    private boolean fullscreen = false;
    private boolean miniPlayer = false;
    /**
     * Last inline slot reported by the page, with x and y clamped to at least 0; exitFullscreen
     * and showPlayerBounds lay the player out from these.
     */
    private int savedX;
    private int savedY;
    private int savedWidth;
    private int savedHeight;
    /**
     * Static, so it outlives a recreated activity in the same process. Empty means no watch page
     * has finished loading yet, and resumeMiniPlayback then does nothing.
     */
    private static volatile String lastWatchUrl = "";
    /**
     * Only one animation runs at a time; every mode change and every touch-down cancels it first,
     * so a running animation cannot overwrite the new layout.
     */
    private android.animation.ValueAnimator animator;
    /**
     * Drag start state is captured on ACTION_DOWN in onMiniPlayerTouch and read on the moves and
     * the release that follow.
     */
    private float touchDownRawX;
    private float touchDownRawY;
    private int dragStartLeft;
    private int dragStartTop;
    private boolean dragged;

    /**
     * Static nested class that holds the activity explicitly; connectMediaController registers it
     * on the controller once the controller is ready.
     */
    static final class PlayerListener implements Player.Listener {
        final LauncherActivity activity;

        PlayerListener(LauncherActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Keeps the mini player's button in step with playback changes that did not come from
            // the button, such as the notification or the media session.
            activity.updatePlayPauseIcon();
        }

        /**
         * Only STATE_ENDED is acted on; every other playback state change is ignored here.
         */
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            if (playbackState == Player.STATE_ENDED) {
                // Posted to the WebView's queue and sent to the page as a window event, so the
                // page can react when native playback reaches its end.
                activity.webView.post(() -> activity.webView.evaluateJavascript(
                    "window.dispatchEvent(new Event('gcplaynativeended'));", null));
            }
        }


    }

    private FrameLayout rootLayout;
    /**
     * Path of the last finished page; updateNavBarVisibility hides the bar while it starts with
     * "/watch".
     */
    private String currentPath = "/";
    /**
     * A lastTapTime of 0 means no first tap is waiting for a second one.
     */
    private long lastTapTime = 0;
    private float lastTapX = 0, lastTapY = 0;
    private LinearLayout navBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the notification permission request and token fetch before any views are built.
        requestNotificationSetup();
        // Lets content draw behind the system bars; the insets listener below adds the bar sizes
        // back as padding when not in fullscreen.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // In fullscreen the padding is dropped so the player covers the whole display,
            // including the cutout area.
            if (fullscreen) {
                v.setPadding(0, 0, 0, 0);
            } else {
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            }
            return insets;
        });

        webView = new WebView(this);
        webView.setBackgroundColor(Color.BLACK);
        rootLayout.addView(webView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // Order matters: createPlayPauseButton adds its button into playerView, so the player must
        // exist first, and the order in which views are added to rootLayout sets their default
        // stacking until bringToFront changes it.
        createPlayerView();
        createPlayPauseButton();
        createFullscreenButton();
        createCloseButton();
        createNavBar();
        setContentView(rootLayout);
        // Forces the insets listener to run once the content view is attached, so the first
        // padding is applied.
        ViewCompat.requestApplyInsets(rootLayout);

        // Request notification permission for Android 13+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                NOTIFICATION_PERMISSION_REQUEST_CODE);
        }

        WebSettings settings = webView.getSettings();
        // The cache is cleared and then turned off, so every page and script is fetched again from
        // the network.
        webView.clearCache(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Lets the page start media without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // Appends a marker to the stock user agent so requests can be told apart as coming from
        // this app.
        settings.setUserAgentString(settings.getUserAgentString() + " TalteRoAndroid/19");

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are turned on only for this WebView.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Exposes a WebAppBridge to the page's JavaScript under the name TalteRoNative; onDestroy
        // removes it again.
        webView.addJavascriptInterface(new WebAppBridge(this), "TalteRoNative");

        webView.setWebViewClient(new AppWebViewClient());
        webView.setWebChromeClient(new AppWebChromeClient());
        // Downloads are handed to another app through ACTION_VIEW; if no app can take the URL, the
        // exception is dropped and nothing happens.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {}
        });

        connectMediaController();

        // On a first start a deep link opens only if isAppUrl accepts it, otherwise the home URL
        // opens; after recreation the saved WebView history is restored instead.
        if (savedInstanceState == null) {
            Uri data = getIntent() == null ? null : getIntent().getData();
            if (data != null && isAppUrl(data)) {
                webView.loadUrl(data.toString());
            } else {
                webView.loadUrl(HOME_URL);
            }
        } else {
            webView.restoreState(savedInstanceState);
        }
    }

    /**
     * Binds to PlaybackService's session. The listener runs on the main executor, so setPlayer and
     * the listener registration happen on the UI thread. If the future fails, mediaController
     * stays null.
     */
    private void connectMediaController() {
        SessionToken token = new SessionToken(
            this,
            new ComponentName(this, PlaybackService.class)
        );
        controllerFuture = new MediaController.Builder(this, token).buildAsync();
        controllerFuture.addListener(() -> {
            try {
                mediaController = controllerFuture.get();
                playerView.setPlayer(mediaController);
                mediaController.addListener(new PlayerListener(this));
            } catch (Exception ignored) {
                mediaController = null;
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * The inflated layout root must be a ScrollablePlayerView for the cast below to work. The
     * player starts hidden at 1×1 px until the page reports bounds.
     */
    private void createPlayerView() {
        playerView = (PlayerView) getLayoutInflater()
            .inflate(R.layout.player_view, rootLayout, false);
        playerView.setVisibility(android.view.View.GONE);
        playerView.setBackgroundColor(Color.BLACK);
        playerView.setUseController(true);
        playerView.setControllerAutoShow(true);
        playerView.setControllerHideOnTouch(true);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        playerView.setKeepScreenOn(true);
        // Forward pointer events from the player to the web page so it can still scroll.
        ((ScrollablePlayerView) playerView).setPageScrollDelegate(new ScrollablePlayerView.PageScrollListener() {
            // The page scrolls through the player only in inline mode; in mini or fullscreen mode
            // the events stay with the player.
            @Override public boolean isScrollEnabled() { return !miniPlayer && !fullscreen; }
            @Override public void onPointerDown(float x, float y, long downTime) {
                dispatchTouch(android.view.MotionEvent.ACTION_DOWN, x, y, downTime, downTime);
            }
            @Override public void onPointerMove(float x, float y, long downTime, long eventTime) {
                dispatchTouch(android.view.MotionEvent.ACTION_MOVE, x, y, downTime, eventTime);
            }
            // A cancelled gesture reaches the page as ACTION_CANCEL, so the page does not treat it
            // as a tap.
            @Override public void onPointerEnd(float x, float y, long downTime, long eventTime, boolean cancel) {
                dispatchTouch(cancel ? android.view.MotionEvent.ACTION_CANCEL : android.view.MotionEvent.ACTION_UP, x, y, downTime, eventTime);
            }
        });
        // A click only brings up the controller in inline or fullscreen mode; in mini mode the
        // touch listener below handles taps.
        playerView.setOnClickListener(v -> {
            if (!miniPlayer) playerView.showController();
        });
        // Returning false outside mini mode lets the normal click and controller handling run; in
        // mini mode onMiniPlayerTouch consumes every event for dragging and double taps.
        playerView.setOnTouchListener((v, event) -> {
            if (!miniPlayer) return false;
            return onMiniPlayerTouch(event);
        });
        rootLayout.addView(playerView, new FrameLayout.LayoutParams(1, 1));
    }

    /**
     * The button lives inside playerView, centred, so it moves with the player; it is shown only
     * in mini mode, where the standard controller is turned off.
     */
    private void createPlayPauseButton() {
        playPauseButton = new android.widget.TextView(this);
        playPauseButton.setText("▶");
        playPauseButton.setTextColor(Color.WHITE);
        playPauseButton.setTextSize(27);
        playPauseButton.setGravity(Gravity.CENTER);
        playPauseButton.setVisibility(android.view.View.GONE);
        playPauseButton.setElevation(dp(35));
        playPauseButton.setContentDescription("Play or pause");
        android.graphics.drawable.GradientDrawable hiddenControlBackground = new android.graphics.drawable.GradientDrawable();
        hiddenControlBackground.setColor(0xCC000000);
        hiddenControlBackground.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        playPauseButton.setBackground(hiddenControlBackground);
        // Toggles according to the controller's current state and refreshes the icon right away,
        // without waiting for the listener callback.
        playPauseButton.setOnClickListener(v -> {
            if (mediaController == null) return;
            if (mediaController.isPlaying()) mediaController.pause();
            else mediaController.play();
            updatePlayPauseIcon();
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(54), dp(54), Gravity.CENTER);
        playerView.addView(playPauseButton, params);
    }

    /**
     * Package-private and final so PlayerListener can call it. It checks for null because the
     * listener can fire before the button exists.
     */
    final void updatePlayPauseIcon() {
        if (playPauseButton == null) return;
        boolean playing = mediaController != null && mediaController.isPlaying();
        playPauseButton.setText(playing ? "\u2161" : "▶");
        playPauseButton.setContentDescription(playing ? "Pause" : "Play");
    }

    /**
     * Turns raw screen coordinates into WebView-local ones by subtracting the WebView's position
     * on screen. For example, raw (500, 900) with the WebView at (0, 120) becomes (500, 780). The
     * synthetic event is recycled after dispatch.
     */
    private void dispatchTouch(int action, float rawX, float rawY, long downTime, long eventTime) {
        if (webView == null) return;
        int[] loc = new int[2];
        webView.getLocationOnScreen(loc);
        android.view.MotionEvent ev = android.view.MotionEvent.obtain(downTime, eventTime, action, rawX - loc[0], rawY - loc[1], 0);
        webView.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /**
     * The button is a child of rootLayout, not of the player; layoutPlayer pins it to the player's
     * bottom-right corner, and updateFullscreenButton moves it to the top end in fullscreen.
     */
    private void createFullscreenButton() {
        fullscreenButton = new android.widget.TextView(this);
        fullscreenButton.setText("⛶");
        fullscreenButton.setTextColor(Color.WHITE);
        fullscreenButton.setTextSize(27);
        fullscreenButton.setGravity(Gravity.CENTER);
        fullscreenButton.setVisibility(android.view.View.GONE);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(0x99000000);
        bg.setCornerRadius(dp(10));
        fullscreenButton.setBackground(bg);
        fullscreenButton.setOnClickListener(v -> {
            if (fullscreen) exitFullscreen();
            else enterFullscreen();
        });
        rootLayout.addView(fullscreenButton, new FrameLayout.LayoutParams(dp(44), dp(44)));
    }

    /**
     * Shown only in mini mode; it stops the playback service and hides the mini player.
     */
    private void createCloseButton() {
        closeButton = new android.widget.TextView(this);
        closeButton.setText("×");
        closeButton.setTextColor(Color.WHITE);
        closeButton.setTextSize(24);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setVisibility(android.view.View.GONE);
        closeButton.setElevation(dp(20));
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(0xDD111111);
        bg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        closeButton.setBackground(bg);
        closeButton.setOnClickListener(v -> stopPlaybackService());
        rootLayout.addView(closeButton, new FrameLayout.LayoutParams(dp(36), dp(36)));
    }

    /**
     * Rounds dp × density to whole pixels; at density 2.75, dp(44) gives 121.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds fresh params on each call and clamps only the margins to at least 0, not the size.
     * The fullscreen button sits 50 dp inside the right and bottom edges: at density 3, a player
     * at left 0, top 200, size 1080×608 puts it at left 930, top 658. The bringToFront order keeps
     * the player, then the buttons, then a visible nav bar stacked on top.
     */
    private void layoutPlayer(int left, int top, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = Math.max(0, left);
        params.topMargin = Math.max(0, top);
        playerView.setLayoutParams(params);
        playerView.bringToFront();

        FrameLayout.LayoutParams btn = new FrameLayout.LayoutParams(dp(44), dp(44));
        btn.leftMargin = Math.max(0, left + width - dp(50));
        btn.topMargin = Math.max(0, height + top - dp(50));
        fullscreenButton.setLayoutParams(btn);
        fullscreenButton.bringToFront();
        if (miniPlayer) layoutCloseButton(left, top, width);
        if (navBar != null && navBar.getVisibility() == android.view.View.VISIBLE) {
            navBar.bringToFront();
        }
    }

    /**
     * The close button sits 40 dp in from the player's right edge and 4 dp below its top; outside
     * mini mode the call does nothing.
     */
    private void layoutCloseButton(int left, int top, int width) {
        if (!miniPlayer) return;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(36), dp(36));
        params.leftMargin = Math.max(0, left + width - dp(40));
        params.topMargin = Math.max(0, top + dp(4));
        closeButton.setLayoutParams(params);
        closeButton.bringToFront();
    }

    /**
     * Does nothing unless the player is visible. The padding is cleared here directly because the
     * insets listener only reads the flag when insets are applied again. The two delayed calls
     * re-apply the button's top-end placement and stacking while the orientation change lays the
     * window out again; each returns early if fullscreen has ended by then.
     */
    public void enterFullscreen() {
        runOnUiThread(() -> {
            if (playerView.getVisibility() != android.view.View.VISIBLE) return;
            if (animator != null) animator.cancel();
            hideNavBar();
            fullscreen = true;
            miniPlayer = false;
            rootLayout.setPadding(0, 0, 0, 0);
            closeButton.setVisibility(android.view.View.GONE);
            playPauseButton.setVisibility(android.view.View.GONE);
            playerView.setUseController(true);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.leftMargin = 0;
            params.topMargin = 0;
            playerView.setLayoutParams(params);
            playerView.bringToFront();
            updateFullscreenButton();
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            getWindow().getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
            rootLayout.postDelayed(() -> updateFullscreenButton(), 150);
            rootLayout.postDelayed(() -> updateFullscreenButton(), 500);
        });
    }

    /**
     * Does nothing unless fullscreen is on. It restores the saved inline slot, and
     * requestApplyInsets makes the listener put the bar padding back now that the flag is false.
     */
    public void exitFullscreen() {
        runOnUiThread(() -> {
            if (!fullscreen) return;
            fullscreen = false;
            closeButton.setVisibility(android.view.View.GONE);
            fullscreenButton.setText("⛶");
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_VISIBLE);
            ViewCompat.requestApplyInsets(rootLayout);
            layoutPlayer(savedX, savedY, savedWidth, savedHeight);
            updateNavBarVisibility();
        });
    }

    /**
     * A zero or negative width or height is ignored. wasMiniPlayerVisible is read before
     * miniPlayer is cleared, so a visible mini player animates back while a hidden player jumps
     * into place. In fullscreen only the saved bounds change, so a later exitFullscreen returns to
     * the newest slot.
     */
    public void showPlayerBounds(int x, int y, int width, int height) {
        runOnUiThread(() -> {
            if (width <= 0 || height <= 0) return;
            boolean wasMiniPlayerVisible = miniPlayer && playerView.getVisibility() == android.view.View.VISIBLE;
            savedX = Math.max(0, x);
            savedY = Math.max(0, y);
            savedWidth = width;
            savedHeight = height;
            miniPlayer = false;
            playerView.setUseController(true);
            playerView.setVisibility(android.view.View.VISIBLE);
            fullscreenButton.setVisibility(android.view.View.VISIBLE);
            closeButton.setVisibility(android.view.View.GONE);
            playPauseButton.setVisibility(android.view.View.GONE);
            injectAppShell();
            updateNavBarVisibility();
            if (!fullscreen) {
                if (wasMiniPlayerVisible) {
                    // The mini player was visible: animate it back into the reported video slot.
                    animatePlayer(savedX, savedY, savedWidth, savedHeight);
                } else {
                    layoutPlayer(savedX, savedY, savedWidth, savedHeight);
                }
            }
        });
    }

    public void updatePlayerBounds(int x, int y, int width, int height) {
        // Follow the page's player slot only while neither fullscreen nor the mini player is active.
        if (!fullscreen && !miniPlayer) {
            showPlayerBounds(x, y, width, height);
        }
    }

    /**
     * Interpolates margins and size from the current params to the target over 280 ms. A
     * non-positive current width or height, such as MATCH_PARENT after fullscreen, starts at the
     * target size. At t = 0.5, going from (0, 200, 1080×608) to (378, 1282, 690×388) gives (189,
     * 741, 885×498). Each frame goes through layoutPlayer, so the buttons follow the player.
     */
    private void animatePlayer(int targetX, int targetY, int targetW, int targetH) {
        if (animator != null) animator.cancel();
        FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) playerView.getLayoutParams();
        int startX = current.leftMargin;
        int startY = current.topMargin;
        int startW = current.width > 0 ? current.width : targetW;
        int startH = current.height > 0 ? current.height : targetH;
        animator = android.animation.ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(280);
        animator.setInterpolator(new android.view.animation.DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            float t = (float) animation.getAnimatedValue();
            int x = Math.round(startX + (targetX - startX) * t);
            int y = Math.round(startY + (targetY - startY) * t);
            int w = Math.round(startW + (targetW - startW) * t);
            int h = Math.round(startH + (targetH - startH) * t);
            layoutPlayer(x, y, w, h);
        });
        animator.start();
    }

    /**
     * Handles dragging and tapping the mini player, and always consumes the event. A move of more
     * than 4 dp counts as a drag. While dragging, the position is clamped to the padded root with
     * an 8 dp margin and 84 dp kept free at the bottom. Example at density 3, root 1080 wide,
     * player 690 wide: maxX = 1080 − 690 − 24 = 366, so a drag to 500 stops at 366.
     */
    private boolean onMiniPlayerTouch(android.view.MotionEvent event) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playerView.getLayoutParams();
        switch (event.getActionMasked()) {
            case android.view.MotionEvent.ACTION_DOWN:
                if (animator != null) animator.cancel();
                touchDownRawX = event.getRawX();
                touchDownRawY = event.getRawY();
                dragStartLeft = params.leftMargin;
                dragStartTop = params.topMargin;
                dragged = false;
                return true;
            case android.view.MotionEvent.ACTION_MOVE:
                int dx = Math.round(event.getRawX() - touchDownRawX);
                int dy = Math.round(event.getRawY() - touchDownRawY);
                if (Math.abs(dx) > dp(4) || Math.abs(dy) > dp(4)) dragged = true;
                int minX = dp(8);
                int minY = dp(8);
                int maxX = Math.max(minX, rootLayout.getWidth() - rootLayout.getPaddingLeft() - rootLayout.getPaddingRight() - params.width - dp(8));
                int maxY = Math.max(minY, rootLayout.getHeight() - rootLayout.getPaddingTop() - rootLayout.getPaddingBottom() - params.height - dp(84));
                layoutPlayer(Math.max(minX, Math.min(maxX, dragStartLeft + dx)), Math.max(minY, Math.min(maxY, dragStartTop + dy)), params.width, params.height);
                return true;
            case android.view.MotionEvent.ACTION_UP:
            case android.view.MotionEvent.ACTION_CANCEL:
                // After a drag the player snaps to the nearer side, judged by its centre against
                // half the root's width. With left 100 and width 690, the centre is 445, which is
                // below 540, so it snaps left to 8 dp.
                if (dragged) {
                    FrameLayout.LayoutParams cur = (FrameLayout.LayoutParams) playerView.getLayoutParams();
                    int margin = dp(8);
                    int maxLeft = Math.max(margin, rootLayout.getWidth() - rootLayout.getPaddingLeft() - rootLayout.getPaddingRight() - cur.width - dp(8));
                    boolean toRight = cur.leftMargin + cur.width / 2 >= rootLayout.getWidth() / 2;
                    animatePlayer(toRight ? maxLeft : margin, cur.topMargin, cur.width, cur.height);
                } else if (event.getActionMasked() == android.view.MotionEvent.ACTION_UP) {
                    handleDoubleTap(event);
                }
                return true;
        }
        return true;
    }

    /**
     * A second tap counts as a double tap if it comes within 350 ms and 48 dp of the first, using
     * event times. Taps at 1000 ms and 1250 ms, 30 px apart, match; a second tap at 1400 ms
     * instead becomes the new first tap. Resetting lastTapTime to 0 stops a third tap from
     * matching again.
     */
    private void handleDoubleTap(android.view.MotionEvent event) {
        long now = event.getEventTime();
        float x = event.getRawX();
        float y = event.getRawY();
        boolean isDoubleTap = lastTapTime > 0
            && now - lastTapTime <= 350
            && Math.abs(x - lastTapX) <= dp(48)
            && Math.abs(y - lastTapY) <= dp(48);
        if (isDoubleTap) {
            lastTapTime = 0;
            resumeMiniPlayback();
        } else {
            lastTapTime = now;
            lastTapX = x;
            lastTapY = y;
        }
    }

    /**
     * Reloads the stored watch URL with the service's position, clamped to at least 0, and its
     * playing state added as query parameters. onPageFinished skips URLs that carry gcMiniResume,
     * so lastWatchUrl keeps the plain URL for later resumes.
     */
    private void resumeMiniPlayback() {
        if (!miniPlayer || lastWatchUrl == null || lastWatchUrl.isEmpty()) return;
        long position = Math.max(0, PlaybackService.getCurrentPosition());
        boolean playing = PlaybackService.isPlaying();
        Uri resumeUri = Uri.parse(lastWatchUrl)
            .buildUpon()
            .appendQueryParameter("gcMiniResume", String.valueOf(position))
            .appendQueryParameter("gcMiniPlaying", playing ? "1" : "0")
            .build();
        hideMiniPlayer();
        webView.loadUrl(resumeUri.toString());
    }

    /**
     * The nested post waits until rootLayout has been laid out, so its size and padding are real.
     * Nothing happens without current media in PlaybackService. The target is 12 dp from the right
     * and 96 dp above the bottom, which keeps it clear of the 78 dp nav bar. Example: 1080 wide
     * and 2200 high at density 3 gives x = 1080 − 691 − 36 = 353 and y = 2200 − 389 − 288 = 1523.
     */
    public void showMiniPlayer() {
        runOnUiThread(() -> rootLayout.post(() -> {
            if (PlaybackService.getCurrentMedia().isEmpty()) return;
            // Width is 64% of the root clamped to dp(210)..dp(260); on a 1080 px root at density 3
            // that is 691, inside 630..780, with height 691*9/16 = 389.
            int width = Math.min(dp(260), Math.max(dp(210), Math.round(rootLayout.getWidth() * 0.64f)));
            int height = Math.round(width * 9f / 16f);
            int availableWidth = rootLayout.getWidth() - rootLayout.getPaddingLeft() - rootLayout.getPaddingRight();
            int availableHeight = rootLayout.getHeight() - rootLayout.getPaddingTop() - rootLayout.getPaddingBottom();
            int targetX = availableWidth - width - dp(12);
            int targetY = availableHeight - height - dp(96);
            miniPlayer = true;
            fullscreen = false;
            updateNavBarVisibility();
            playerView.setUseController(false);
            playerView.setVisibility(android.view.View.VISIBLE);
            fullscreenButton.setVisibility(android.view.View.GONE);
            closeButton.setVisibility(android.view.View.VISIBLE);
            playPauseButton.setVisibility(android.view.View.VISIBLE);
            playPauseButton.bringToFront();
            updatePlayPauseIcon();
            animatePlayer(targetX, targetY, width, height);
        }));
    }

    /**
     * Hides the player and all its buttons and resets both mode flags; the saved inline bounds
     * stay as they were.
     */
    public void hideMiniPlayer() {
        runOnUiThread(() -> {
            if (animator != null) animator.cancel();
            playerView.setVisibility(android.view.View.GONE);
            fullscreenButton.setVisibility(android.view.View.GONE);
            updateNavBarVisibility();
            closeButton.setVisibility(android.view.View.GONE);
            playPauseButton.setVisibility(android.view.View.GONE);
            miniPlayer = false;
            fullscreen = false;
        });
    }

    // Asks PlaybackService to stop, then hides the mini player.
    private void stopPlaybackService() {
        Intent intent = new Intent(getApplicationContext(), PlaybackService.class);
        intent.setAction(PlaybackService.ACTION_STOP);
        // A failure to start the service is ignored, and the mini player is hidden either way.
        try { startService(intent); } catch (Exception ignored) {}
        hideMiniPlayer();
    }

    /**
     * Does nothing when no custom view is shown. Otherwise it removes the view, shows the WebView
     * again, re-shows the close button in mini mode, and answers the callback once before clearing
     * it.
     */
    private void exitCustomView() {
        if (customView != null) {
            rootLayout.removeView(customView);
            customView = null;
            webView.setVisibility(android.view.View.VISIBLE);
            updateNavBarVisibility();
            if (miniPlayer) closeButton.setVisibility(android.view.View.VISIBLE);
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
        }
    }

    private final class AppWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(
            WebView webView,
            ValueCallback<Uri[]> callback,
            FileChooserParams fileChooserParams
        ) {
            // An older pending request is answered with null before the new one replaces it, so it
            // is not left waiting.
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
            }
            fileCallback = callback;

            Intent intent;
            // If the WebView's own intent cannot be built, the fallback lets the user open any
            // openable document.
            try {
                intent = fileChooserParams.createIntent();
            } catch (Exception ignored) {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
            }

            try {
                startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
                return true;
            } catch (Exception ignored) {
                fileCallback = null;
                return false;
            }
        }

        @Override
        public void onShowCustomView(android.view.View view, CustomViewCallback callback) {
            // A second custom view while one is already shown is refused at once through its own
            // callback.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            webView.setVisibility(android.view.View.GONE);
            updateNavBarVisibility();
            closeButton.setVisibility(android.view.View.GONE);
            // Added after the other children, so it stacks above the hidden WebView and fills the
            // root.
            rootLayout.addView(
                customView,
                new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            );
        }

        @Override
        public void onHideCustomView() {
            exitCustomView();
        }
    }

    private final class AppWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            injectAppShell();
            view.evaluateJavascript(
                "window.__TALTERO_ANDROID_APP__=true;document.documentElement.classList.add('taltero-android-app');",
                null
            );
            Uri uri = Uri.parse(url);
            String path = uri.getPath() == null ? "/" : uri.getPath();
            currentPath = path;
            highlightNavTab(path);
            if (path.startsWith("/watch") && uri.getQueryParameter("gcMiniResume") == null) {
                lastWatchUrl = url;
            }
            if (path.startsWith("/watch")) {
                hideNavBar();
            } else {
                updateNavBarVisibility();
            }
            if (path.startsWith("/shorts")) {
                stopPlaybackService();
                updateNavBarVisibility();
            } else if (!path.startsWith("/watch") && !PlaybackService.getCurrentMedia().isEmpty()) {
                showMiniPlayer();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            if (isAppUrl(url)) return false;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, url));
            } catch (Exception ignored) {}
            return true;
        }

    }

    /**
     * Posted to the WebView's queue. The script refreshes the shell if its refresh function
     * already exists; otherwise it adds the loader script once, guarded by the element id. Because
     * this runs on every page finish and every showPlayerBounds, the guard stops the script from
     * being added twice.
     */
    private void injectAppShell() {
        if (webView == null) return;
        webView.post(() -> {
            String loader =
                "(function(){" +
                "if(window.TalteRoAppShellV15Refresh){window.TalteRoAppShellV15Refresh();return;}" +
                "if(document.getElementById('gcAppShellLoaderV15'))return;" +
                "var script=document.createElement('script');" +
                "script.id='gcAppShellLoaderV15';" +
                "script.src='https://videosite.example/assets/gc-app-shell-v15.js?v=15';" +
                "document.head.appendChild(script);" +
                "})();";
            webView.evaluateJavascript(loader, null);
            webView.postInvalidateOnAnimation();
        });
    }

    /**
     * Builds five equal-width tabs whose tags hold the path that highlightNavTab compares against.
     * The 78 dp bar sits at the bottom and starts hidden until updateNavBarVisibility shows it.
     */
    private void createNavBar() {
        navBar = new LinearLayout(this);
        navBar.setOrientation(LinearLayout.HORIZONTAL);
        navBar.setGravity(Gravity.CENTER);
        navBar.setPadding(dp(5), dp(4), dp(5), dp(4));
        navBar.setElevation(dp(60));
        android.graphics.drawable.GradientDrawable navBg = new android.graphics.drawable.GradientDrawable();
        navBg.setColor(0xFFFFFFFF);
        navBg.setCornerRadius(0f);
        navBg.setStroke(dp(1), 0xFFE5E5E5);
        navBar.setBackground(navBg);
        navBar.addView(createNavTab(R.drawable.home, "Home", "/"));
        navBar.addView(createNavTab(R.drawable.shorts, "Shorts", "/shorts.html"));
        navBar.addView(createCreateTab());
        navBar.addView(createSubscriptionsTab());
        navBar.addView(createYouTab());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, dp(78));
        params.gravity = Gravity.BOTTOM;
        params.leftMargin = 0;
        params.rightMargin = 0;
        params.bottomMargin = 0;
        rootLayout.addView(navBar, params);
        navBar.setVisibility(android.view.View.GONE); // hidden by default
    }

    /**
     * The path is used both as the tab's tag for highlighting and as the target of navigateTo.
     */
    private LinearLayout createNavTab(int iconRes, String label, String path) {
        LinearLayout tab = new LinearLayout(this);
        tab.setOrientation(LinearLayout.VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.setTag(path);
        tab.setContentDescription(label);
        ImageView icon = new ImageView(this);
        icon.setImageResource(iconRes);
        icon.setColorFilter(0xFF111111);
        android.widget.TextView txt = new android.widget.TextView(this);
        txt.setText(label);
        txt.setTextSize(11);
        txt.setTextColor(0xFF111111);
        txt.setGravity(Gravity.CENTER);
        txt.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.NORMAL);
        tab.addView(icon, new LinearLayout.LayoutParams(dp(29), dp(29)));
        tab.addView(txt, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(20)));
        tab.setOnClickListener(v -> navigateTo(path));
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        tab.setLayoutParams(tabParams);
        return tab;
    }

    /**
     * A tab with no label; its tag still carries the path, so highlightNavTab can match it.
     */
    private LinearLayout createCreateTab() {
        LinearLayout tab = new LinearLayout(this);
        tab.setGravity(Gravity.CENTER);
        tab.setTag("/upload-video.html");
        tab.setContentDescription("Create");
        android.widget.TextView plus = new android.widget.TextView(this);
        plus.setText("+");
        plus.setTextSize(40);
        plus.setTextColor(0xFF111111);
        plus.setGravity(Gravity.CENTER);
        plus.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.NORMAL);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(0xFFF3F3F3);
        bg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        plus.setBackground(bg);
        tab.addView(plus, new LinearLayout.LayoutParams(dp(56), dp(56)));
        tab.setOnClickListener(v -> navigateTo("/upload-video.html"));
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        tab.setLayoutParams(tabParams);
        return tab;
    }

    /**
     * The avatar is clipped to its oval background through setClipToOutline.
     */
    private LinearLayout createYouTab() {
        LinearLayout tab = new LinearLayout(this);
        tab.setOrientation(LinearLayout.VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.setTag("/you.html");
        tab.setContentDescription("You");
        ImageView avatar = new ImageView(this);
        avatar.setImageResource(R.drawable.avatar);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        android.graphics.drawable.GradientDrawable avatarBg = new android.graphics.drawable.GradientDrawable();
        avatarBg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        avatarBg.setColor(0xFFFFFFFF);
        avatar.setBackground(avatarBg);
        avatar.setClipToOutline(true);
        android.widget.TextView txt = new android.widget.TextView(this);
        txt.setText("You");
        txt.setTextSize(11);
        txt.setTextColor(0xFF111111);
        txt.setGravity(Gravity.CENTER);
        tab.addView(avatar, new LinearLayout.LayoutParams(dp(31), dp(31)));
        tab.addView(txt, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(20)));
        tab.setOnClickListener(v -> navigateTo("/you.html"));
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        tab.setLayoutParams(tabParams);
        return tab;
    }

    private LinearLayout createSubscriptionsTab() {
        LinearLayout tab = new LinearLayout(this);
        tab.setOrientation(LinearLayout.VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.setTag("/subscriptions.html");
        tab.setContentDescription("Subscriptions");

        FrameLayout iconFrame = new FrameLayout(this);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.subscriptions);
        icon.setColorFilter(0xFF111111);
        iconFrame.addView(icon, new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER));

        // The dot is drawn on every build and no code here hides it.
        android.widget.TextView dot = new android.widget.TextView(this);
        android.graphics.drawable.GradientDrawable dotBg = new android.graphics.drawable.GradientDrawable();
        dotBg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        dotBg.setColor(0xFFFF003C);
        dot.setBackground(dotBg);
        FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(dp(10), dp(10), Gravity.TOP | Gravity.END);
        dotLp.topMargin = dp(1);
        dotLp.setMarginEnd(dp(1));
        iconFrame.addView(dot, dotLp);

        android.widget.TextView txt = new android.widget.TextView(this);
        txt.setText("Subscriptions");
        txt.setTextSize(10);
        txt.setTextColor(0xFF111111);
        txt.setGravity(Gravity.CENTER);

        tab.addView(iconFrame, new LinearLayout.LayoutParams(dp(36), dp(32)));
        tab.addView(txt, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(20)));
        tab.setOnClickListener(v -> navigateTo("/subscriptions.html"));
        tab.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        return tab;
    }

    /**
     * Acts only while fullscreen. It pins the button 12 dp from the top-end corner and raises its
     * elevation above the full-size player.
     */
    private void updateFullscreenButton() {
        if (!fullscreen || fullscreenButton == null) return;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            dp(50), dp(50), Gravity.TOP | Gravity.END
        );
        params.topMargin = dp(12);
        params.setMarginEnd(dp(12));
        fullscreenButton.setLayoutParams(params);
        fullscreenButton.setText("✕");
        fullscreenButton.setTextSize(26);
        fullscreenButton.setElevation(dp(100));
        fullscreenButton.setVisibility(android.view.View.VISIBLE);
        fullscreenButton.bringToFront();
        fullscreenButton.requestLayout();
    }

    /**
     * The bar shows only when not in fullscreen, with no custom view, and off watch pages. Mini
     * mode does not hide it.
     */
    private void updateNavBarVisibility() {
        if (navBar == null) return;
        if (!fullscreen && customView == null && !currentPath.startsWith("/watch")) {
            navBar.setVisibility(android.view.View.VISIBLE);
            navBar.bringToFront();
        } else {
            navBar.setVisibility(android.view.View.GONE);
        }
    }

    private void hideNavBar() {
        if (navBar != null) navBar.setVisibility(android.view.View.GONE);
    }

    /**
     * Hides the bar until onPageFinished decides again; opening Shorts stops playback before the
     * load starts.
     */
    private void navigateTo(String path) {
        hideNavBar();
        if ("/shorts.html".equals(path)) {
            stopPlaybackService();
        }
        webView.loadUrl(APP_ORIGIN + path);
    }

    /**
     * Sets the active tab to full opacity and the others to 0.82. Home also matches "/index.html".
     * The You tab matches paths under /you, /studio, /analytics and /content, so "/studio/x"
     * highlights You. Other tabs need an exact path match.
     */
    private void highlightNavTab(String path) {
        if (navBar == null) return;
        for (int i = 0; i < navBar.getChildCount(); i++) {
            android.view.View child = navBar.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout tab = (LinearLayout) child;
                String tp = String.valueOf(tab.getTag());
                boolean active = tp.equals(path)
                    || ("/".equals(tp) && ("/".equals(path) || "/index.html".equals(path)))
                    || ("/you.html".equals(tp)
                        && (path.startsWith("/you") || path.startsWith("/studio") || path.startsWith("/analytics") || path.startsWith("/content")));
                tab.setAlpha(active ? 1.0f : 0.82f);
            }
        }
    }

    /**
     * Asks for notification permission on API 33 and above, then stores a non-blank messaging
     * token in private preferences under "fcm_token"; a null or blank token is dropped.
     */
    private void requestNotificationSetup() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                new String[] { Manifest.permission.POST_NOTIFICATIONS },
                1901
            );
        }
        FirebaseMessaging.q().t().e(token -> {
            if (token == null || token.trim().isEmpty()) return;
            getSharedPreferences("taltero_notifications", Activity.MODE_PRIVATE)
                .edit().putString("fcm_token", token).apply();
            android.util.Log.i("TalteRoFCM", "FCM token registered");
        });
    }

    /**
     * Accepts only https URLs whose host, compared without case, is one of the three listed hosts;
     * a missing scheme or host gives false.
     */
    private boolean isAppUrl(Uri uri) {
        if (uri == null || uri.getScheme() == null) return false;
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(scheme)) return false;
        if (host == null) return false;
        return "videosite.example".equalsIgnoreCase(host)
            || "www.videosite.example".equalsIgnoreCase(host)
            || "api.videosite.example".equalsIgnoreCase(host);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent. Data that isAppUrl rejects is
        // ignored, and the current page stays.
        setIntent(intent);
        Uri data = intent == null ? null : intent.getData();
        if (data != null && isAppUrl(data)) {
            webView.loadUrl(data.toString());
        }
    }

    /**
     * Back leaves fullscreen first, then a custom view, then WebView history, and only then the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (fullscreen) {
            exitFullscreen();
        } else if (customView != null) {
            exitCustomView();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // The page handoff is skipped on configuration changes such as rotation, so entering
        // fullscreen, which forces landscape, does not send the page to background mode; cookies
        // are flushed to storage on every pause.
        if (webView != null && !isChangingConfigurations()) {
            webView.evaluateJavascript(
                "if(window.TalteRoBackgroundHandoff){window.TalteRoBackgroundHandoff();}",
                null
            );
        }
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView == null) return;
        // The foreground event fires at once, and the page's restore hook runs 180 ms later.
        webView.evaluateJavascript("window.dispatchEvent(new Event('gcplaynativeforeground'));", null);
        webView.postDelayed(() -> {
            // The activity may be destroyed within those 180 ms.
            if (webView == null) return;
            webView.evaluateJavascript(
                "if(window.TalteRoBackgroundRestore){window.TalteRoBackgroundRestore();}",
                null
            );
        }, 180);
    }

    /**
     * Releases the controller future, detaches the player, removes the bridge and destroys the
     * WebView. Setting webView to null makes the later callbacks that check it return early.
     */
    @Override
    protected void onDestroy() {
        if (controllerFuture != null) {
            MediaController.releaseFuture(controllerFuture);
            controllerFuture = null;
            mediaController = null;
        }
        if (playerView != null) {
            playerView.setPlayer(null);
        }
        if (webView != null) {
            rootLayout.removeView(webView);
            webView.removeJavascriptInterface("TalteRoNative");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the WebView's back-forward history so onCreate can restore it when the activity is
        // recreated.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the file chooser's request code is handled, and only while a callback is pending. A
        // cancelled or empty result passes null, which tells the page no file was chosen.
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || fileCallback == null) return;
        Uri[] result = null;
        if (resultCode == RESULT_OK && data != null) {
            result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
        }
        fileCallback.onReceiveValue(result);
        fileCallback = null;
    }
}
