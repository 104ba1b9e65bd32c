package cloud.taltero.twa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.media3.session.MediaSessionService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Android's part around the app under Robolectric, which neither creates nor binds services: it
 * creates PlaybackService, gives its session binder to the activity's controller, starts
 * LauncherActivity and hands PlaybackService the intents the app starts.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service is created before the activity, so its binder exists when the activity connects.
     */
    final ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class).create();
    final ActivityController<LauncherActivity> controller;
    private int startId;

    Host(Intent intent) {
        // This must come before the activity's setup, so the activity's bind to PlaybackService
        // gets the session's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, PlaybackService.class),
            service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
        controller = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        idle();
    }

    LauncherActivity activity() {
        return controller.get();
    }

    /** Hands the started service intents on, then runs what is due on the main looper. */
    void idle() {
        // Drains every queued start. Each one gets a fresh startId, as Android would give.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            service.get().onStartCommand(started, 0, ++startId);
        }
        // Runs after the intents are handed on, so main-thread work they post is already queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run, as the player's thread works, until the condition holds. */
    void idleUntil(BooleanSupplier condition) throws InterruptedException {
        idle();
        // There are at most 400 rounds, each sleeping 5 ms of real time and running 50 ms of
        // looper time. That is about 2 s real and 20 s simulated. It returns quietly on timeout,
        // so callers assert afterwards.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    void close() {
        // The activity goes through pause, stop and destroy before the service is destroyed.
        controller.pause().stop().destroy();
        service.destroy();
    }
}
