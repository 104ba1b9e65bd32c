package cloud.taltero.twa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: from the launcher, or from -Dlink=... as a VIEW
 * intent, and prints the URL that the WebView loaded. Run with mvn -q test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // With no -Dlink the app starts as from the launcher. Otherwise the link arrives as a VIEW
        // intent.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Host host = new Host(intent);
        System.out.println("Loaded: " + shadowOf(host.activity().webView).getLastLoadedUrl());
        // This releases the activity and the service, as every test run should.
        host.close();
    }
}
