/*
 * Robolectric tests of LauncherActivity as the user and the page see it: start URL and WebView
 * settings, link routing, off-host links and downloads, the tab bar, file chooser, custom views,
 * back, lifecycle hand-offs, notifications and drag-through on the inline player. Each test builds
 * a fresh Host through start, which starts the activity and wires PlaybackService, and tearDown
 * closes it. Page loads are simulated by calling the WebViewClient's onPageFinished directly and
 * then idling the host, so posted work and started service intents run.
 */
package cloud.taltero.twa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import app.WebAppBridge;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The shadow supplies parseResult, which the file chooser test's result path depends on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileChooserParams.class)
public class LauncherActivityTest {
    /**
     * The exact URL the activity loads when it starts without an accepted link.
     */
    private static final String HOME = "https://videosite.example/?native-app-version=18";
    private Host host;

    /**
     * Stores the Host so tearDown can close it; each test calls this at most once.
     */
    private LauncherActivity start(Intent intent) {
        host = new Host(intent);
        return host.activity();
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static ShadowWebView web(LauncherActivity activity) {
        return shadowOf(activity.webView);
    }

    /** The page finishing a load, as WebView reports it. */
    private void finish(LauncherActivity activity, String url) {
        // Robolectric's WebView loads nothing, so the callback is invoked by hand; the idle
        // afterwards runs what the activity posted or started in response.
        web(activity).getWebViewClient().onPageFinished(activity.webView, url);
        host.idle();
    }

    @After
    public void tearDown() {
        // A test whose activity is already destroyed is skipped, so the controller is not paused,
        // stopped and destroyed a second time.
        if (host != null && !host.activity().isDestroyed()) host.close();
    }

    @Test
    public void startLoadsHomeInAConfiguredWebViewWithTheBridgeEdgeToEdge() {
        LauncherActivity activity = start(new Intent(Intent.ACTION_MAIN));
        WebSettings settings = activity.webView.getSettings();

        assertEquals(HOME, web(activity).getLastLoadedUrl());
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertTrue(settings.getUserAgentString().endsWith(" TalteRoAndroid/19"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(web(activity).getJavascriptInterface("TalteRoNative") instanceof WebAppBridge);

        // The first child of the content frame is the activity's root view; dispatching system bar
        // insets of top 24 and bottom 48 to it must turn them into padding.
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        assertEquals(24, root.getPaddingTop());
        assertEquals(48, root.getPaddingBottom());
    }

    @Test
    public void deepLinksOnTheAppHostsOpenAtLaunchAndWhileRunning() {
        // A www link is loaded exactly as given.
        LauncherActivity activity = start(link("https://www.videosite.example/watch?v=a1"));
        assertEquals("https://www.videosite.example/watch?v=a1", web(activity).getLastLoadedUrl());

        host.controller.newIntent(link("https://videosite.example/you.html"));
        assertEquals("https://videosite.example/you.html", web(activity).getLastLoadedUrl());

        // The last loaded URL stays the previous one, so this link does not reach the WebView.
        host.controller.newIntent(link("https://m.videosite.example/you.html"));
        assertEquals("https://videosite.example/you.html", web(activity).getLastLoadedUrl());
    }

    @Test
    public void otherLinksAtLaunchOpenHome() {
        // Plain http on the same host is not accepted, so launch falls back to HOME.
        assertEquals(HOME, web(start(link("http://videosite.example/watch?v=a1"))).getLastLoadedUrl());
    }

    @Test
    public void linksOffTheAppHostsAndDownloadsGoToAnotherApp() {
        LauncherActivity activity = start(new Intent(Intent.ACTION_MAIN));
        WebViewClient client = web(activity).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        // Drops activities started during setup, so the reads below see only what these calls
        // start.
        shadow.clearNextStartedActivities();

        // A subdomain of the site stays in the WebView: false is returned and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://api.videosite.example/x")));
        assertNull(shadow.getNextStartedActivity());

        // An off-site link returns true and starts an activity whose data is that link.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/x")));
        assertEquals(Uri.parse("https://other.example/x"), shadow.getNextStartedActivity().getData());

        // Arguments are URL, user agent, content disposition, MIME type and length; the started
        // intent must carry the URL as VIEW data.
        web(activity).getDownloadListener().onDownloadStart("https://videosite.example/v.mp4", "", "", "video/mp4", 1);
        Intent download = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse("https://videosite.example/v.mp4"), download.getData());
    }

    /** A request for url; the app reads only its URL. */
    private static WebResourceRequest request(String url) {
        // Every method of the proxy answers with the same Uri; only getUrl expects that type.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void navBarLoadsTabsHighlightsTheCurrentOneAndHidesOnWatch() {
        LauncherActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // navBar is private, so it is read by reflection.
        LinearLayout navBar = ReflectionHelpers.getField(activity, "navBar");
        // Child i of the bar is expected to load pages[i] on the site root, in this order.
        String[] pages = {"/", "/shorts.html", "/upload-video.html", "/subscriptions.html", "/you.html"};
        for (int i = 0; i < pages.length; i++) {
            navBar.getChildAt(i).performClick();
            assertEquals("https://videosite.example" + pages[i], web(activity).getLastLoadedUrl());
        }
        // Tab clicks leave an ACTION_STOP intent for PlaybackService; peek does not consume it, so
        // the next host.idle still delivers it.
        assertEquals("cloud.taltero.twa.action.STOP", shadowOf(host.app).peekNextStartedService().getAction());

        // A /studio page counts as the last tab: child 4 is at full alpha and child 0 dims to
        // 0.82.
        finish(activity, "https://videosite.example/studio/videos");
        assertEquals(View.VISIBLE, navBar.getVisibility());
        assertEquals(1f, navBar.getChildAt(4).getAlpha(), 0f);
        assertEquals(0.82f, navBar.getChildAt(0).getAlpha(), 0f);

        // /index.html counts as the first tab.
        finish(activity, "https://videosite.example/index.html");
        assertEquals(1f, navBar.getChildAt(0).getAlpha(), 0f);
        assertEquals(0.82f, navBar.getChildAt(4).getAlpha(), 0f);

        // On a watch page the whole bar is hidden.
        finish(activity, "https://videosite.example/watch?v=a1");
        assertEquals(View.GONE, navBar.getVisibility());
    }

    @Test
    public void fileChooserHandsPickedFilesOrNullToThePage() {
        LauncherActivity activity = start(new Intent(Intent.ACTION_MAIN));
        WebChromeClient chrome = web(activity).getWebChromeClient();
        List<Object> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;
        Uri picked = Uri.parse("content://files/1");

        // Null FileChooserParams are passed; the activity must still start an ACTION_OPEN_DOCUMENT
        // chooser for a result.
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.intent.getAction());
        // The result goes through ShadowFileChooserParams.parseResult, so a single data Uri
        // arrives as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, (Uri[]) received.get(0));

        chrome.onShowFileChooser(activity.webView, callback, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled pick still invokes the callback once, with null, making the second entry.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, received.size());
        assertNull(received.get(1));
    }

    @Test
    public void customViewCoversTheAppUntilBackOrThePageClosesIt() {
        LauncherActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // Finishing a home load first makes the bar visible, so its hiding below can be seen.
        finish(activity, "https://videosite.example/");
        LinearLayout navBar = ReflectionHelpers.getField(activity, "navBar");
        WebChromeClient chrome = web(activity).getWebChromeClient();
        View custom = new View(activity);
        int[] hidden = {0};

        // The callback counts how often the activity reports the custom view hidden.
        chrome.onShowCustomView(custom, () -> hidden[0]++);
        assertTrue(custom.isAttachedToWindow());
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals(View.GONE, navBar.getVisibility());

        // Back removes the custom view, calls the callback once and brings the WebView and bar
        // back.
        activity.onBackPressed();
        assertFalse(custom.isAttachedToWindow());
        assertEquals(1, hidden[0]);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.VISIBLE, navBar.getVisibility());

        chrome.onShowCustomView(custom, () -> hidden[0]++);
        // The page closing the view calls the callback as well, bringing the count to 2.
        chrome.onHideCustomView();
        assertEquals(2, hidden[0]);
        assertFalse(custom.isAttachedToWindow());
    }

    @Test
    public void backGoesBackInPageHistoryThenLeaves() {
        LauncherActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // canGoBack is set on the shadow; with history, back calls goBack and the activity stays.
        web(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web(activity).setCanGoBack(false);
        // Without history, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleHandsThePageToTheBackgroundRestoresItAndReleasesAll() throws Exception {
        LauncherActivity activity = start(new Intent(Intent.ACTION_MAIN));
        WebView webView = activity.webView;

        // Only the last evaluated script is kept, so each check follows right after the step that
        // triggers it.
        host.controller.pause();
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("TalteRoBackgroundHandoff"));
        host.controller.resume();
        // Resume first sends the foreground event; the restore script comes later, so idleUntil
        // advances the clock until it appears.
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("gcplaynativeforeground"));
        host.idleUntil(() -> web(activity).getLastEvaluatedJavascript().contains("TalteRoBackgroundRestore"));
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("TalteRoBackgroundRestore"));

        // The pushed entry becomes the WebView's current URL; the recreated activity must load it,
        // and the old WebView must be destroyed and its field cleared.
        web(activity).pushEntryToHistory("https://videosite.example/watch?v=a1");
        host.controller.recreate();
        LauncherActivity recreated = host.activity();
        assertEquals("https://videosite.example/watch?v=a1", web(recreated).getLastLoadedUrl());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(activity.webView);
    }

    @Test
    public void asksForNotificationsAndStoresTheMessagingToken() {
        LauncherActivity activity = start(new Intent(Intent.ACTION_MAIN));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // POST_NOTIFICATIONS is requested at start.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);

        // A token must be stored under this preference file and key, and must not be blank.
        String token = activity.getSharedPreferences("taltero_notifications", Activity.MODE_PRIVATE)
            .getString("fcm_token", "");
        assertFalse(token.trim().isEmpty());
    }

    @Test
    public void dragOnTheInlinePlayerScrollsThePageAndATapReachesThePlayer() {
        LauncherActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // The inline slot is shown before touching, so the player is in its inline state for the
        // drag.
        activity.showPlayerBounds(0, 100, 320, 180);
        ScrollablePlayerView player = ReflectionHelpers.getField(activity, "playerView");
        List<String> page = new ArrayList<>();
        // Records each event the WebView gets as action@y in WebView coordinates; actions 0, 2 and
        // 1 are DOWN, MOVE and UP.
        activity.webView.setOnTouchListener((v, e) -> page.add(e.getActionMasked() + "@" + (int) e.getY()));
        int[] clicks = {0};
        player.setOnClickListener(v -> clicks[0]++);

        // Arguments are down time, event time, action, x, y and meta state.
        player.dispatchTouchEvent(MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, 50, 150, 0));
        // Moving from y 150 to 60 is 90 px, past the slop, so the player is cancelled and no click
        // follows.
        player.dispatchTouchEvent(MotionEvent.obtain(100, 150, MotionEvent.ACTION_MOVE, 50, 60, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(100, 160, MotionEvent.ACTION_UP, 50, 60, 0));
        host.idle();
        int[] origin = new int[2];
        activity.webView.getLocationOnScreen(origin);
        // The WebView gets the same gesture shifted by its screen origin: if it sits at screen y
        // 24, raw y 150 arrives as 126.
        assertEquals(List.of("0@" + (150 - origin[1]), "2@" + (60 - origin[1]), "1@" + (60 - origin[1])), page);
        assertEquals(0, clicks[0]);

        // A tap with no movement stays inside the slop, so the click reaches the player.
        player.dispatchTouchEvent(MotionEvent.obtain(200, 200, MotionEvent.ACTION_DOWN, 50, 100, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(200, 250, MotionEvent.ACTION_UP, 50, 100, 0));
        host.idle();
        assertEquals(1, clicks[0]);
    }
}
